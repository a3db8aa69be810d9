/*
 * Forwards each new secret-key value from the shared view model's LiveData, cast to String, to
 * AwsImportFragment.onSecretKeyChanged.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Observer;

final class SecretKeyObserver implements Observer {
    private final AwsImportFragment fragment;

    SecretKeyObserver(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object t) {
        fragment.onSecretKeyChanged((String) t);
    }
}
