/*
 * Click listener that sends a dialog click to the fragment's onDeleteConfirmed, along with the
 * list captured at construction. The list is a raw List, so nothing here checks its element type.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

import java.util.List;

final class DialogListClickRelay implements DialogInterface.OnClickListener {
    private final SftpFileFragment owner;
    private final List items;

    DialogListClickRelay(SftpFileFragment owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.onDeleteConfirmed(items, dialog, which);
    }
}
