/*
 * Click listener that sends a dialog click to the fragment's onScriptDialogClick, along with the
 * EditText captured at construction. The handler can then read the field's contents at click time.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;
import android.widget.EditText;

final class DialogEditClickRelay implements DialogInterface.OnClickListener {
    private final SftpFileFragment owner;
    private final EditText input;

    DialogEditClickRelay(SftpFileFragment owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.onScriptDialogClick(input, dialog, which);
    }
}
