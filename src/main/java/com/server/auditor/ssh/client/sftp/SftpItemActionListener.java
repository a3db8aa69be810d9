/*
 * Implemented by a pane. SftpPathHeaderAdapter calls onCreateFolder with the header's current
 * path, and calls onShowModeChanged with a FileLocation that gives both the order and whether
 * hidden entries show.
 */
package com.server.auditor.ssh.client.sftp;

import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.valmenex.terminal.transport.core.types.FileLocation;

/**
 * The actions of a pane's path header: the listing's order, a new folder, and paths typed into
 * the terminal.
 */
public interface SftpItemActionListener {

    void onShowModeChanged(FileLocation filter);

    void onPutPath(String path);

    void onScriptPath(String path);

    void onCreateFolder(String path);

    void onCopyName(RemoteFile entry);
}
