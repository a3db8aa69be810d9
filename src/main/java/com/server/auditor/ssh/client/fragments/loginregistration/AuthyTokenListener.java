/*
 * Receives the code entered in the two-factor prompt from TwoFactorController and hands it to
 * LoginFragment.loginWithAuthy, which resends the stored login with that token.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorController;

final class AuthyTokenListener implements TwoFactorController.AuthCodeCallback {
    private final LoginFragment fragment;

    AuthyTokenListener(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAuthCodeEntered(String authyToken) {
        fragment.loginWithAuthy(authyToken);
    }
}
