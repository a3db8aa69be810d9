/*
 * Forwards each region LiveData change to AwsImportFragment2.onRegionChanged, which stores it and
 * updates the region label.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Observer;

final class RegionObserver2 implements Observer {
    private final AwsImportFragment2 owner;

    RegionObserver2(final AwsImportFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(final Object value) {
        owner.onRegionChanged((String) value);
    }
}
