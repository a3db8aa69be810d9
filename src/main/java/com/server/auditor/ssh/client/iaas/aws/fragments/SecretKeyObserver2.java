/*
 * Forwards each change of the secret-key LiveData to AwsImportFragment2.onSecretKeyUpdated,
 * casting the untyped value to String.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Observer;

final class SecretKeyObserver2 implements Observer {
    private final AwsImportFragment2 owner;

    SecretKeyObserver2(final AwsImportFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(final Object value) {
        owner.onSecretKeyUpdated((String) value);
    }
}
