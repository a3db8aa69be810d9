/*
 * Builds a single-choice list from every Regions enum value and writes the chosen name into the
 * region LiveData of the activity's AwsCredentialsViewModel. Anything observing that model then
 * sees the new region.
 */
package com.server.auditor.ssh.client.iaas.aws;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.app.FragmentActivity;

import com.amazonaws.regions.Regions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsCredentialsViewModel;

/**
 * Chooses the AWS region of the import screens from the list of regions; the choice goes to the
 * activity's AwsCredentialsViewModel.
 */
public class AwsCredentialsDialog {

    private final FragmentActivity activity;

    public AwsCredentialsDialog(FragmentActivity activity) {
        this.activity = activity;
    }

    public void show() {
        Regions[] regions = Regions.values();
        // The names keep the enum order, so the dialog's which indexes straight into names.
        final String[] names = new String[regions.length];
        for (int i = 0; i < regions.length; i++) {
            names[i] = regions[i].getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.choose_region)
                .setItems(names, (dialog, which) -> ViewModelProviders.of(activity)
                        .get(AwsCredentialsViewModel.class).getRegion().setValue(names[which]))
                .show();
    }
}
