/*
 * Login button handler that calls LoginFragment.onLoginClick, which validates the fields and, if
 * they pass, submits the login.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

final class LoginClickListener implements View.OnClickListener {
    private final LoginFragment fragment;

    LoginClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onLoginClick(view);
    }
}
