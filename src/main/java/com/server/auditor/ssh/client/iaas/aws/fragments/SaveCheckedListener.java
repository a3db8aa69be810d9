/*
 * Relays toggles of the save-credentials switch to AwsImportFragment, which stores the new state
 * in the view model's shouldSave flag, read whenever a credential check succeeds.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.widget.CompoundButton;

final class SaveCheckedListener implements CompoundButton.OnCheckedChangeListener {
    private final AwsImportFragment fragment;

    SaveCheckedListener(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        fragment.onSaveCheckedChanged(button, isChecked);
    }
}
