/*
 * Forwards focus gains and losses of the view it is attached to, with the focus flag, to
 * RegistrationFragment.onPasswordFocusChanged.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

final class RegistrationFocusListener implements View.OnFocusChangeListener {
    private final RegistrationFragment fragment;

    RegistrationFocusListener(RegistrationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        fragment.onPasswordFocusChanged(v, hasFocus);
    }
}
