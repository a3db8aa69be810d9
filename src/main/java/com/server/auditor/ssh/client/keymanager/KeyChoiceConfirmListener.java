/*
 * OK handler for the key choice dialog. It passes the checked list, which MultiChoiceClickListener
 * fills while the dialog is open, to onKeysChosen when the user confirms.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import java.util.List;

final class KeyChoiceConfirmListener implements DialogInterface.OnClickListener {
    private final Fragment fragment;
    private final List keys;

    KeyChoiceConfirmListener(List keys, Fragment fragment) {
        this.keys = keys;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ImportKeyDialogHelper.onKeysChosen(keys, fragment, dialog, which);
    }
}
