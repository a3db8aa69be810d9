/*
 * Receives the answer to the saved-credential request made by
 * LoginFragment.requestSavedCredentials and passes it unchanged to onCredentialRetrieved, which
 * fills the fields or starts a resolution.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.ResultCallback;

final class CredentialRequestCallback implements ResultCallback<CredentialRequestResult> {
    private final LoginFragment fragment;

    CredentialRequestCallback(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(@NonNull CredentialRequestResult credentialRequestResult) {
        fragment.onCredentialRetrieved(credentialRequestResult);
    }
}
