/*
 * Forwards the progress dialog's confirmation to the controller's cancelAuth, using the connection
 * and file fragment captured at construction.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.sftp.dialogs.SftpProgressDialog;

final class ConnectionConfirmRelay implements SftpProgressDialog.SftpOperationListener {
    private final SftpFragment.ConnectionController operations;
    private final Connection connection;
    private final SftpFileFragment owner;

    ConnectionConfirmRelay(SftpFragment.ConnectionController operations,
                           Connection connection,
                           SftpFileFragment owner) {
        this.operations = operations;
        this.connection = connection;
        this.owner = owner;
    }

    @Override
    public void onConfirmed() {
        // Each confirmation repeats the call with the same captured connection and fragment.
        operations.cancelAuth(connection, owner);
    }
}
