/*
 * Show listener that runs when the dialog appears. It calls the handler's onDialogShown with the
 * AlertDialog, EditText and text captured at construction.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

final class DialogShowRelay implements DialogInterface.OnShowListener {
    private final SftpFileFragment.ProfileDialogHandler owner;
    private final AlertDialog dialog;
    private final EditText input;
    private final String text;

    DialogShowRelay(SftpFileFragment.ProfileDialogHandler owner, AlertDialog dialog,
                    EditText input, String text) {
        this.owner = owner;
        this.dialog = dialog;
        this.input = input;
        this.text = text;
    }

    @Override
    public void onShow(DialogInterface di) {
        // The handler gets both the stored AlertDialog and the generic DialogInterface that
        // Android passes to onShow.
        owner.onDialogShown(this.dialog, this.input, this.text, di);
    }
}
