/*
 * Implemented by a pane and called by its SftpController. Operation results arrive with an error
 * text, while listings, paths and the folder count come as plain values. The remove, send and
 * receive results also name the file involved. onPermissionResult alone takes a boolean instead of
 * an error text.
 */
package com.server.auditor.ssh.client.sftp;

import android.view.View;

import com.valmenex.terminal.transport.common.files.RemoteFile;

import java.util.List;

/**
 * A pane's side of its SftpController: paths and listings, and the results of its operations. An
 * empty error means success; a failed remove or send comes with the listener of the error
 * dialog's buttons.
 */
public interface SftpStateListener {

    void onFilesListed(List<RemoteFile> entries, String errorMessage);

    void onCurrentPathReceived(String path);

    void onHomePathReceived(String path);

    void onConnected(int folders);

    void onFolderCreated(String errorMessage);

    void onFileRenamed(String errorMessage);

    void onPermissionsChanged(String errorMessage);

    /** Whether the storage permission the pane waits for was granted. */
    void onPermissionResult(boolean permission);

    void onRemoveFinished(String fileName, String errorMessage, View.OnClickListener listener);

    void onSendFinished(String fileName, String errorMessage, View.OnClickListener listener);

    void onReceiveFinished(String fileName, String errorMessage, View.OnClickListener listener);
}
