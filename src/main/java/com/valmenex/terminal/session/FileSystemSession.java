/*
 * Exposes a file-system transport as a FileSystem-type session in which each file operation is
 * forwarded, unchanged, to one transport method. The constructor registers the state listener so
 * that connect, failure and disconnect become the base connector's notifications, and onError
 * raises the same error notification. Listing, size, path, transfer, rename, S3 upload and
 * download calls return whatever the transport returns. Several of these methods call a transport
 * method with a different name, so the body shows which operation runs.
 */
package com.valmenex.terminal.session;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.connection.base.AbstractConnector;
import com.valmenex.terminal.session.core.type.SessionType;
import com.valmenex.terminal.transport.core.base.BaseSessionTransport;
import com.valmenex.terminal.transport.core.base.FileSystemTransport;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.valmenex.terminal.transport.core.types.FileLocation;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.SftpController;

import java.util.List;

public final class FileSystemSession extends AbstractConnector<FileSystemTransport> {

    private long offset;
    public FileSystemSession(FileSystemTransport transport) {
        super(SessionType.FileSystem, transport);
        this.transport = transport;
        // listener is a field initializer, so it is already built when this constructor body
        // registers it.
        this.transport.setOnSessionTransportStateChanged(listener);
    }

    @Override
    protected void onConnected() {

    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    protected void onError(Exception e) {
        this.notifyError(e);
    }

    @Override
    protected void onTransportDisconnected() {

    }

    private BaseSessionTransport.StateListener listener = new BaseSessionTransport.StateListener() {
        @Override
        public void onConnected() {
            FileSystemSession.this.notifyConnected();
        }

        @Override
        public void onFail(Exception e) {
            FileSystemSession.this.notifyError(e);
        }

        @Override
        public void onDisconnected() {
            FileSystemSession.this.notifyDisconnected();
        }
    };

    /**
     * Returns the transport's current directory path.
     */
    public String currentTime() {
        return transport.getCurrentDirectory();
    }

    /**
     * Passes the path and the caller's list to listDirectory and returns the list that the
     * transport gives back.
     */
    public List<RemoteFile> listFiles(String path, List<RemoteFile> fileList) {
        return transport.listDirectory(path, fileList);
    }

    public String getParentPath(String path) {
        return transport.getParentPath(path);
    }

    public String getRootPath() {
        return this.transport.getHomeDirectory();
    }

    /**
     * Delegates to the transport's getSize2 with the path and the file list.
     */
    public long getFileSize(String path, List<RemoteFile> files) {
        return transport.getSize2(path, files);
    }

    /**
     * Delegates to the transport's getDirectorySize with the current path and list.
     */
    public long getFileCount(String currentPath, List<RemoteFile> list) {
        return transport.getDirectorySize(currentPath, list);
    }

    /**
     * Returns the string that the transport's buildTransferCommand builds from the location, the
     * selected files and the destination.
     */
    public String resolvePath(FileLocation fileLocation, List<RemoteFile> selectedFileList, String destPath) {
        return transport.buildTransferCommand(fileLocation, selectedFileList, destPath);
    }

    /**
     * Delegates to the transport's resolvePath.
     */
    public String getAbsolutePath(String path) {
        return transport.resolvePath(path);
    }

    public String uploadToS3(String path, StorageClass storageClass, SftpController.SftpDialogListener sftpDialogListener) {
        return transport.uploadToS3(path, storageClass, sftpDialogListener);
    }

    public String downloadFile(String path, SftpController.SftpDialogListener sftpDialogListener) {
        return transport.downloadFile(path, sftpDialogListener);
    }

    /**
     * Delegates to the transport's readChunk with both paths and the mode.
     */
    public String copyFile(String src1, String src2, int mode) {
        return transport.readChunk(src1, src2, mode);
    }

    public String renameFile(String old, String nw, String currentPath) {
        return transport.renameFile(old, nw, currentPath);
    }

    /**
     * Delegates to the transport's copyFile and forwards the customCopy flag.
     */
    public String moveFile(String src1, String src2, boolean customCopy) {
        return transport.copyFile(src1, src2, customCopy);
    }

    /**
     * The JSch progress monitor is handed to the transport, which reports transfer progress
     * through it.
     */
    public String uploadFileWithProgress(String remoteDirectory, String nameWithoutExt, boolean keep, String fullPath, SftpProgressMonitor monitor) {
        return transport.uploadFile(remoteDirectory, nameWithoutExt, keep, fullPath, monitor);
    }

    public String downloadFileWithProgress(String from, boolean whole, String localFile, SftpProgressMonitor monitor) {
        return transport.downloadFileWithProgress(from, whole, localFile, monitor);
    }

    public List<RemoteFile> searchFiles(String directory, List<RemoteFile> result) {
        return this.transport.searchFiles(directory, result);
    }
}
