/*
 * Click handler for the forgot-password button; it calls LoginFragment.onForgotPasswordClick,
 * which opens the reset dialog prefilled with the typed email.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

final class ForgotPasswordClickListener implements View.OnClickListener {
    private final LoginFragment fragment;

    ForgotPasswordClickListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onForgotPasswordClick(view);
    }
}
