/*
 * Keeps the shared checked list in step with ticks in the key choice dialog. which indexes into
 * keyNames, so that list must match the order of the items shown.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;

import java.util.List;

final class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {
    private final List checkedKeys;
    private final List keyNames;

    MultiChoiceClickListener(List checkedKeys, List keyNames) {
        this.checkedKeys = checkedKeys;
        this.keyNames = keyNames;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        ImportKeyDialogHelper.onKeyCheckedChanged(checkedKeys, keyNames, dialog, which, isChecked);
    }
}
