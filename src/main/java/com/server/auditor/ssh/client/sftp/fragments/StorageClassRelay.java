package com.server.auditor.ssh.client.sftp.fragments;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.cloud.s3.S3FileItem;
import com.server.auditor.ssh.client.sftp.StorageClassSelectionDialog;

/**
 * Carries the S3 item chosen before the dialog opened, so the selected storage class is applied to
 * that item.
 */
final class StorageClassRelay implements StorageClassSelectionDialog.StorageClassListener {
    private final SftpFileFragment owner;
    private final S3FileItem transport;

    StorageClassRelay(SftpFileFragment owner, S3FileItem transport) {
        this.owner = owner;
        this.transport = transport;
    }

    @Override
    public void onStorageClassSelected(StorageClass storageClass) {
        owner.changeStorageClass(transport, storageClass);
    }
}
