/*
 * Forwards each new access-key value from the shared view model's LiveData, cast to String, to
 * AwsImportFragment.onAccessKeyChanged.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Observer;

final class AccessKeyObserver implements Observer {
    private final AwsImportFragment fragment;

    AccessKeyObserver(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object t) {
        fragment.onAccessKeyChanged((String) t);
    }
}
