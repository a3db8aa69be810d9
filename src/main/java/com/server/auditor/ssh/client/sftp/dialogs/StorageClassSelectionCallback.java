/*
 * Controller callback for a storage class change: it holds the caller's listener and the dialog
 * and button index from the Save click, and when onStorageClassChanged runs it replays that click
 * to the listener through SftpDialogs.invokeClickListener.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.content.DialogInterface;

import com.amazonaws.services.s3.model.StorageClass;
import com.server.auditor.ssh.client.sftp.SftpController;

final class StorageClassSelectionCallback implements SftpController.SftpDialogListener {

    private final DialogInterface.OnClickListener clickListener;
    private final DialogInterface dialog;
    private final int which;

    StorageClassSelectionCallback(DialogInterface.OnClickListener clickListener, DialogInterface dialog, int which) {
        this.clickListener = clickListener;
        this.dialog = dialog;
        this.which = which;
    }

    @Override
    public void onStorageClassChanged(StorageClass storageClass) {
        SftpDialogs.invokeClickListener(clickListener, dialog, which, storageClass);
    }

}
