/*
 * Submit button handler that passes each click, with the clicked view, to
 * RegistrationFragment.onSubmitClicked.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

final class RegistrationSubmitClickListener implements View.OnClickListener {
    private final RegistrationFragment fragment;

    RegistrationSubmitClickListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onSubmitClicked(view);
    }
}
