/*
 * Forwards each new region value from the shared view model's LiveData, cast to String, to
 * AwsImportFragment.onRegionChanged.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Observer;

final class RegionObserver implements Observer {
    private final AwsImportFragment fragment;

    RegionObserver(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object t) {
        fragment.onRegionChanged((String) t);
    }
}
