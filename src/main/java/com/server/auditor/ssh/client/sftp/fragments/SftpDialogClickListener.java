/*
 * Dialog click listener that passes the dialog and the clicked button index to the fragment's
 * applyHiddenFilesSetting. That method decides what each button does.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

final class SftpDialogClickListener implements DialogInterface.OnClickListener {
    private final SftpFragment fragment;

    SftpDialogClickListener(SftpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface interfaceAlertDialog, int i) {
        fragment.applyHiddenFilesSetting(interfaceAlertDialog, i);
    }
}
