/*
 * Runnable whose only action is to call connectFilesystems on the captured SftpFragment when it
 * runs.
 */
package com.server.auditor.ssh.client.sftp.fragments;

final class SftpFragmentRefreshTask implements Runnable {
    private final SftpFragment fragment;

    SftpFragmentRefreshTask(SftpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.connectFilesystems();
    }
}
