/*
 * Routes clicks on the import button wired in setupActionButtons to
 * AwsImportFragment2.onImportClicked, which starts the import.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.view.View;

final class ImportClickListener implements View.OnClickListener {
    private final AwsImportFragment2 owner;

    ImportClickListener(final AwsImportFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        owner.onImportClicked(v);
    }
}
