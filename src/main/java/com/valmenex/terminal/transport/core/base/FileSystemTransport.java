/*
 * Declares the operations a file-system session must supply: listing, searching, sizing, path
 * resolution, renaming, copying, chunked reads, and transfers driven by progress monitors or
 * dialog listeners, including an upload that takes an S3 storage class. Every instance reports
 * SessionType.FileSystem, and connection handling is still left to subclasses through
 * BaseSessionTransport.
 */
package com.valmenex.terminal.transport.core.base;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.session.core.type.SessionType;
import com.valmenex.terminal.transport.core.types.FileLocation;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.SftpController.SftpDialogListener;

import java.util.List;

public abstract class FileSystemTransport extends BaseSessionTransport
{
    /**
     * Pins the session type, so a file-system transport cannot be built with any other kind.
     */
    protected FileSystemTransport()
    {
        super(SessionType.FileSystem);
    }

    public abstract long getSize2(String filename, List<RemoteFile> remoteFiles);

    public abstract String getCurrentDirectory();

    public abstract String buildTransferCommand(FileLocation type, List<RemoteFile> remoteFiles, String localPath);

    public abstract String resolvePath(String path);

    public abstract String uploadToS3(String filename, StorageClass remoteLocation, SftpDialogListener dialogListener);

    public abstract String downloadFile(String filename, SftpDialogListener dialogListener);

    public abstract String readChunk(String filePath, String fileName, int chunkSize);

    public abstract String renameFile(String filePath, String fileName, String newName);

    public abstract String copyFile(String where, String filename, boolean allowForceRewrite);

    public abstract String uploadFile(String sourcePath, String targetPath, boolean overwrite, String unique, SftpProgressMonitor monitor);

    public abstract String downloadFileWithProgress(String sourcePath, boolean overwrite, String localPath, SftpProgressMonitor monitor);

    /**
     * Final so subclasses cannot replace it; the stored listener is the one that
     * BaseSessionTransport's notifyOnConnected, notifyOnDisconnected and notifyOnFail call, and
     * passing null silences them.
     */
    public final void setOnSessionTransportStateChanged(StateListener onSessionTransportStateChanged)
    {
        mOnSessionTransportStateChanged = onSessionTransportStateChanged;
    }

    public abstract long getDirectorySize(String src, List<RemoteFile> remoteFiles);

    public abstract String getHomeDirectory();

    public abstract String getParentPath(String filename);

    public abstract List<RemoteFile> listDirectory(String filename, List<RemoteFile> remoteFiles);

    public abstract List<RemoteFile> searchFiles(String filename, List<RemoteFile> remoteFiles);
}
