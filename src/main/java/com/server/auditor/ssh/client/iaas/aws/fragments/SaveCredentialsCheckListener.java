/*
 * Passes toggles of the save-credentials switch to AwsImportFragment2.onSaveCredentialsChecked,
 * which records them in the view model for startImport to read.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.widget.CompoundButton;

final class SaveCredentialsCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final AwsImportFragment2 owner;

    SaveCredentialsCheckListener(final AwsImportFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(final CompoundButton v, final boolean checked) {
        owner.onSaveCredentialsChecked(v, checked);
    }
}
