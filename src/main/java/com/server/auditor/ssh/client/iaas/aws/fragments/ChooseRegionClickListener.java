/*
 * Passes taps on the region row to AwsImportFragment.onRegionClick, which opens the region picker
 * dialog.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.view.View;

final class ChooseRegionClickListener implements View.OnClickListener {
    private final AwsImportFragment fragment;

    ChooseRegionClickListener(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onRegionClick(v);
    }
}
