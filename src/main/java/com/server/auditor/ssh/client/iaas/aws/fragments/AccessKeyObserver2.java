package com.server.auditor.ssh.client.iaas.aws.fragments;

/**
 * Pushes view model access key changes into the fragment's field.
 */
final class AccessKeyObserver2 implements android.arch.lifecycle.o {
    private final AwsImportFragment2 owner;

    AccessKeyObserver2(final AwsImportFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void a(final Object value) {
        owner.onAccessKeyUpdated((String) value);
    }
}
