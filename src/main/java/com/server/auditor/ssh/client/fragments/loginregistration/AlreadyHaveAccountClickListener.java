/*
 * Forwards clicks from the view it is attached to into
 * RegistrationFragment.onAlreadyHaveAccountClicked, passing the clicked view along unchanged.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

final class AlreadyHaveAccountClickListener implements View.OnClickListener {
    private final RegistrationFragment fragment;

    AlreadyHaveAccountClickListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onAlreadyHaveAccountClicked(view);
    }
}
