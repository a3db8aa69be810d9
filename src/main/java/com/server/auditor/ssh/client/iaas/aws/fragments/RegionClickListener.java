/*
 * Routes clicks on the region row to AwsImportFragment2.onRegionClicked, which opens the
 * credentials dialog.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.view.View;

final class RegionClickListener implements View.OnClickListener {
    private final AwsImportFragment2 owner;

    RegionClickListener(final AwsImportFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        owner.onRegionClicked(v);
    }
}
