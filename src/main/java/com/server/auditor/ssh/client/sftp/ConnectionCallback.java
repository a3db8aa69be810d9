/*
 * Implemented by a pane to learn how the connection it requested through SftpConstants.connect
 * turns out.
 */
package com.server.auditor.ssh.client.sftp;

/**
 * What becomes of a pane's connection: its controller once connected, a failure, or the end of
 * the connection.
 */
public interface ConnectionCallback {

    void onConnected(SftpController controller);

    void onError(String message);

    void onDisconnected();
}
