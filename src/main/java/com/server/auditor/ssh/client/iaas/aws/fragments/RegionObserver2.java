package com.server.auditor.ssh.client.iaas.aws.fragments;

/**
 * Pushes view model region changes into the fragment's label.
 */
final class RegionObserver2 implements android.arch.lifecycle.o {
    private final AwsImportFragment2 owner;

    RegionObserver2(final AwsImportFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void a(final Object value) {
        owner.onRegionChanged((String) value);
    }
}
