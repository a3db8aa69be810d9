/*
 * Runnable that asks the captured connection-ops object to retry the connection for the captured
 * file fragment. Wrapping the call this way lets it be posted to run later.
 */
package com.server.auditor.ssh.client.sftp.fragments;

final class ConnectionRetryTask implements Runnable {
    private final SftpFragment.ConnectionController.SftpFragmentConnectionOps owner;
    private final SftpFileFragment owner2;

    ConnectionRetryTask(SftpFragment.ConnectionController.SftpFragmentConnectionOps owner, SftpFileFragment owner2) {
        this.owner = owner;
        this.owner2 = owner2;
    }

    @Override
    public void run() {
        owner.retryConnection(owner2);
    }
}
