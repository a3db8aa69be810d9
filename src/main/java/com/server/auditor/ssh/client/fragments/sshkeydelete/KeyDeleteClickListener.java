/*
 * Dialog button handler that carries one SSH key and passes every click, with its dialog and
 * button, to the owner's onDeleteConfirmed.
 */
package com.server.auditor.ssh.client.fragments.sshkeydelete;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.keymanager.SshKeyModel;

final class KeyDeleteClickListener implements DialogInterface.OnClickListener {

    private final SshKeyModel sshKey;
    private final SshKeyDeleteDialog owner;

    KeyDeleteClickListener(SshKeyDeleteDialog owner, SshKeyModel sshKey) {
        this.owner = owner;
        this.sshKey = sshKey;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        owner.onDeleteConfirmed(sshKey, dialog, which);
    }
}
