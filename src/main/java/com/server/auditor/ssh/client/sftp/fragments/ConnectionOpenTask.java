/*
 * Runnable that asks the captured connection-ops object to open a connection for the captured file
 * fragment. Wrapping the call this way lets it be posted to a Handler or executor.
 */
package com.server.auditor.ssh.client.sftp.fragments;

final class ConnectionOpenTask implements Runnable {
    private final SftpFragment.ConnectionController.SftpFragmentConnectionOps owner;
    private final SftpFileFragment owner2;

    ConnectionOpenTask(SftpFragment.ConnectionController.SftpFragmentConnectionOps owner, SftpFileFragment owner2) {
        this.owner = owner;
        this.owner2 = owner2;
    }

    @Override
    public void run() {
        owner.openConnection(owner2);
    }
}
