package com.server.auditor.ssh.client.iaas.aws.fragments;

/**
 * Pushes view model secret key changes into the fragment's field.
 */
final class SecretKeyObserver2 implements android.arch.lifecycle.o {
    private final AwsImportFragment2 owner;

    SecretKeyObserver2(final AwsImportFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void a(final Object value) {
        owner.onSecretKeyUpdated((String) value);
    }
}
