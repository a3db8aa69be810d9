/*
 * Forwards each change of the access-key LiveData to AwsImportFragment2.onAccessKeyUpdated,
 * casting the untyped value to String.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.Observer;

final class AccessKeyObserver2 implements Observer {
    private final AwsImportFragment2 owner;

    AccessKeyObserver2(final AwsImportFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(final Object value) {
        owner.onAccessKeyUpdated((String) value);
    }
}
