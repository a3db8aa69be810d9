/*
 * Positive-button handler for the storage class dialog. It captures the two non-Standard radio
 * buttons, the file's class when the dialog opened, the fragment, the file and the caller's
 * listener when the dialog is built. On Save it passes them, with the dialog and button index, to
 * SftpDialogs.applyStorageClassChange, which reads the radio state at click time and asks the
 * controller for a change only when the class differs.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.content.DialogInterface;
import android.widget.RadioButton;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileFragment;

final class StorageClassClickListener implements DialogInterface.OnClickListener {

    private final RadioButton radioButtonInfrequent;
    private final RadioButton radioButtonReducedRedundancy;
    /**
     * The class shown as selected when the dialog opened; an equal selection on Save means no
     * request is sent.
     */
    private final StorageClass storageClass;
    private final SftpFileFragment client;
    private final RemoteFile file;
    private final DialogInterface.OnClickListener clickListener;

    StorageClassClickListener(final RadioButton radioButtonInfrequent, final RadioButton radioButtonReducedRedundancy,
                              final StorageClass storageClass, final SftpFileFragment client, final RemoteFile file,
                              final DialogInterface.OnClickListener clickListener) {
        this.radioButtonInfrequent = radioButtonInfrequent;
        this.radioButtonReducedRedundancy = radioButtonReducedRedundancy;
        this.storageClass = storageClass;
        this.client = client;
        this.file = file;
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SftpDialogs.applyStorageClassChange(radioButtonInfrequent, radioButtonReducedRedundancy, storageClass, client, file,
                clickListener, dialog, which);
    }

}
