/*
 * Turns a button press into a cancel: clicking the button it is attached to calls the wrapped
 * listener's onCancel with the same dialog, through SftpDialogs.invokeCancelListener.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.content.DialogInterface;

final class CancelForwardingClickListener implements DialogInterface.OnClickListener {

    private final DialogInterface.OnCancelListener cancelListener;

    CancelForwardingClickListener(final DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SftpDialogs.invokeCancelListener(cancelListener, dialog, which);
    }

}
