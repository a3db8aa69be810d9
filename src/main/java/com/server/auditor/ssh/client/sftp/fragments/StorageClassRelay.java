/*
 * Listener for the storage class dialog. The chosen S3 StorageClass goes to the fragment's
 * changeStorageClass together with the RemoteFile captured at construction, so each relay is bound
 * to one remote file.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.server.auditor.ssh.client.sftp.StorageClassSelectionDialog;

final class StorageClassRelay implements StorageClassSelectionDialog.StorageClassListener {
    private final SftpFileFragment owner;
    private final RemoteFile transport;

    StorageClassRelay(SftpFileFragment owner, RemoteFile transport) {
        this.owner = owner;
        this.transport = transport;
    }

    @Override
    public void onStorageClassSelected(StorageClass storageClass) {
        owner.changeStorageClass(transport, storageClass);
    }
}
