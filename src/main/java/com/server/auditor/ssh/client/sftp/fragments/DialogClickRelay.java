/*
 * Click listener that passes the dialog and the pressed button index straight to the fragment's
 * onShowHiddenConfirm.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

final class DialogClickRelay implements DialogInterface.OnClickListener {
    private final SftpFileFragment owner;

    DialogClickRelay(SftpFileFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.onShowHiddenConfirm(dialog, which);
    }
}
