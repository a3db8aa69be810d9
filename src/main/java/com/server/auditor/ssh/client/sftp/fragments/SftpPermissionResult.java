/*
 * Holds the three values of an Android permission callback. The arrays are kept as passed, not
 * copied, so the receiver sees the same arrays the sender holds.
 */
package com.server.auditor.ssh.client.sftp.fragments;

/**
 * A permission request's result, posted on the event bus for the terminal's SFTP panel.
 */
public class SftpPermissionResult {

    private final int requestCode;
    private final String[] permissions;
    private final int[] grantResults;

    public SftpPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public int[] getGrantResults() {
        return grantResults;
    }
}
