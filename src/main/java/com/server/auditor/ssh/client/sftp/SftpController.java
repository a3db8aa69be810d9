package com.server.auditor.ssh.client.sftp;

import com.amazonaws.services.s3.model.StorageClass;

public class SftpController {

    // The controller itself (session, rename, permissions, ...) comes with the SFTP screen.

    public interface SftpDialogListener {

        void onStorageClassChanged(StorageClass storageClass);
    }
}
