/*
 * Implements the file-system transport over SFTP by passing each operation to one SftpClient,
 * which the constructor builds. Connection events from the client come back through
 * sessionListener and are raised again through the inherited notify methods. Most file operations
 * return a String: the empty string on success and the SftpException message on failure. The
 * current and home directory queries return null on failure, and the size and listing helpers log
 * errors and carry on with whatever they got. Paths are joined as "parent/name", and escapePath is
 * applied only before the ls and cd calls in buildTransferCommand and resolvePath.
 */
package com.valmenex.terminal.transport.ssh;

import android.text.TextUtils;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.core.base.FileSystemTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.core.types.FileLocation;
import com.valmenex.terminal.transport.common.files.RemoteEntryUtils;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.valmenex.terminal.transport.ssh.core.session.SshCredentials;
import com.valmenex.terminal.transport.ssh.auth.options.CompressionLevel;
import com.valmenex.terminal.transport.ssh.sftp.SftpClient;
import com.valmenex.terminal.transport.ssh.events.ConnectionListener;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.SftpController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * @brief This transport provide control remote files system via sftp protocol.
 */
public final class SftpTransport extends FileSystemTransport {

    /**
     * Built in the constructor; every connection, listing and transfer call in this class goes
     * through it.
     */
    private SftpClient client;

    public SftpTransport(String host, int port, String username, String password, String keyPath, String passphrase,
                         String savedHostFilePath, HostKeyStore hostKeyStore, HostModelSource hostModelSource,
                         SshCredentials credentials,  int defaultTimeOutSec, int keepAliveSec, int readTimeoutSec) {
        this.client = new SftpClient(host, port, username, password, keyPath, passphrase, savedHostFilePath, hostKeyStore, hostModelSource,
                defaultTimeOutSec, keepAliveSec, readTimeoutSec);
        configure(credentials);
    }

    /**
     * Registers the credentials and the {@link ConnectionListener} for receiving events from the SFTP session.
     * @param credentials user credentials
     */
    private void configure(SshCredentials credentials) {
        client.setUserInfoCallback(credentials);
        client.setConnectionListener(sessionListener);
    }

    /**
     * Recursively adds up the sizes of everything under path as reported by client.ls. The sum
     * starts at 1, and each nested directory call adds its own 1. A directory holding files of 10
     * and 20 bytes and no subdirectories therefore yields 31. If ls throws, that call contributes
     * just 1.
     */
    private long totalSize(String path) {
        List<ChannelSftp.LsEntry> files = null;
        try {
            files = client.ls(path);
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
        }

        long size = 1;
        if (files != null) {
            for (ChannelSftp.LsEntry entry : files) {
                String currentPath = String.format("%s/%s", path, entry.getFilename());
                if (entry.getAttrs().isDir()) {
                    // Skipping "." and ".." keeps the recursion from going back into the same or
                    // the parent directory without end.
                    if (!".".equals(entry.getFilename()) && !"..".equals(entry.getFilename())) {
                        size += totalSize(currentPath);
                    }
                } else {
                    size += entry.getAttrs().getSize();
                }
            }
        }

        return size;
    }

    /**
     * This method adds backslashing for special chars: *, ?, \
     *
     * @param path Path for file or directory.
     * @return Escaped path.
     */
    private String escapePath(String path) {
        // Backslashes are doubled first, so the backslashes added in front of ? and * are not
        // doubled again; for example a\b?c* becomes a\\b\?c\*. Null or empty input is returned
        // unchanged.
        if (!TextUtils.isEmpty(path)) {
            return path.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\?", "\\\\?").replaceAll("\\*", "\\\\*");
        } else {
            return path;
        }
    }

    /**
     * As a field initializer this listener is built before the constructor body runs, so it
     * already exists when configure registers it with the client.
     */
    private ConnectionListener sessionListener = new ConnectionListener() {
        /**
         * When connection ready
         */
        @Override
        public void onConnected() {
            notifyOnConnected();
        }

        /**
         * When operation failed
         *
         * @param e the failure cause
         */
        @Override
        public void onFail(Exception e) {
            notifyOnFail(e);
        }

        /**
         * When connection down
         */
        @Override
        public void onDisconnected() {
            notifyOnDisconnected();
        }
    };

    /**
     * The size comes from RemoteEntryUtils and the given list; this method makes no client call.
     */
    @Override
    public long getSize2(String rootPath, List<RemoteFile> files) {
        return RemoteEntryUtils.getSize(rootPath, files);
    }

    @Override
    public String getCurrentDirectory() {
        try {
            return client.pwd();
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // A failed pwd gives null here, not the empty string that other methods use.
        return null;
    }

    /**
     * Lists the escaped dir, hands the entries and files to RemoteFile.fromEntries, then passes
     * files to RemoteEntryUtils.applyLocation with dir and location. The return value carries only
     * the status, so results reach the caller through files alone.
     */
    @Override
    public String buildTransferCommand(FileLocation location, List<RemoteFile> files, String dir) {
        try {
            RemoteFile.fromEntries(client.ls(escapePath(dir)), files);
            RemoteEntryUtils.applyLocation(files, dir, location);
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
            return e.getMessage();
        }
        return "";
    }

    /**
     * The result is what client.pwd reports right after cd to the escaped path. If either call
     * throws, the empty string is returned.
     */
    @Override
    public String resolvePath(String path) {
        String result = "";
        try {
            client.cd(escapePath(path));
            result = client.pwd();
        } catch (SftpException e) { } // any SftpException is expected because path may be not valid therefore in spite of absence it's ok.
        return result;
    }

    /**
     * Returns null and ignores all its arguments.
     */
    @Override
    public String uploadToS3(String absolutePath, StorageClass storageClass, SftpController.SftpDialogListener listener) {
        return null;
    }

    /**
     * Returns null and ignores all its arguments.
     */
    @Override
    public String downloadFile(String presignedURL, SftpController.SftpDialogListener listener) {
        return null;
    }

    /**
     * The joined path and the timeout go to client.readChunk. Nothing read is returned here, only
     * the empty string or the exception message.
     */
    @Override
    public String readChunk(String path, String filename, int readTimeoutSec) {
        String result;
        try {
            String absoluteDirectoryPath = String.format("%s/%s", path, filename);
            client.readChunk(absoluteDirectoryPath, readTimeoutSec);
            result = "";
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
            result = e.getMessage();
        }
        return result;
    }

    /**
     * The old and new paths share the same parent path, and only the last name segment differs
     * between them.
     */
    @Override
    public String renameFile(String path, String oldname, String newname) {
        String result;
        try {
            String oldDirectoryPath = String.format("%s/%s", path, oldname);
            String newDirectoryPath = String.format("%s/%s", path, newname);
            client.rename(oldDirectoryPath, newDirectoryPath);
            result = "";
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Only one joined path is passed to client.copy, together with the move flag.
     */
    @Override
    public String copyFile(String path, String directoryName, boolean move) {
        String result;
        try {
            String absoluteDirectoryPath = String.format("%s/%s", path, directoryName);
            client.copy(absoluteDirectoryPath, move);
            result = "";
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
            result = e.getMessage();
        }

        return result;
    }

    /**
     * For a plain file, baseRemotePath/name and destinationLocalPath/name go to client.transfer
     * with the progress monitor. For a directory nothing is transferred: a local directory
     * destinationLocalPath/name is created instead.
     */
    @Override
    public String uploadFile(String baseRemotePath, String localDirName, boolean isDir, String destinationLocalPath,
                             SftpProgressMonitor progressMonitor) {
        String result = "";
        try {
            if (!isDir) {
                String dst = String.format("%s/%s", baseRemotePath, localDirName);
                String src = String.format("%s/%s", destinationLocalPath, localDirName);
                client.transfer(dst, src, progressMonitor);
            } else {
                String absoluteDirectoryPath = String.format("%s/%s", destinationLocalPath, localDirName);
                File file = new File(absoluteDirectoryPath);
                file.mkdir();
                // Failure is judged by exists() rather than by mkdir's return value, so a
                // directory that already exists counts as success.
                if (!file.exists()) {
                    result = "Unable create dir with name " + localDirName;
                }
            }
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
            // An SftpException with a null or empty message is replaced by a readable one that
            // names the file.
            result = TextUtils.isEmpty(e.getMessage()) ? "Unable transfer file with name " + localDirName + ". Please check filename." : e.getMessage();
        }
        return result;
    }

    @Override
    public String downloadFileWithProgress(String remotePath, boolean isDirectory, String localFolderPath,
                             SftpProgressMonitor progressMonitor) {
        String result = "";
        try {
            // Any failure is reported by the same rule as in uploadFile, naming remotePath.
            client.download(remotePath, isDirectory, localFolderPath, progressMonitor);
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
            result = TextUtils.isEmpty(e.getMessage()) ? "Unable transfer file with name " + remotePath + ". Please check filename." : e.getMessage();
        }
        return result;
    }

    public void setOptions(CompressionLevel compressionLevel) {
        client.setCompression(compressionLevel);
    }

    /**
     * The file is given to the client as its known-hosts file.
     */
    public void setKeyFile(File keyFile) {
        client.setKnownHostsFile(keyFile);
    }

    /**
     * Plain files add their listed size. Each directory is measured remotely with totalSize on
     * rootPath/name, which includes that method's starting 1 per directory level.
     */
    @Override
    public long getDirectorySize(String rootPath, List<RemoteFile> files) {
        long size = 0;
        for (RemoteFile file : files) {
            if (file.isDirectory()) {
                String currentPath = String.format("%s/%s", rootPath, file.getName());
                size += totalSize(currentPath);
            } else {
                size += file.getSize();
            }
        }
        return size;
    }

    @Override
    public String getHomeDirectory() {
        try {
            return client.getHome();
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Returns null when the home lookup fails.
        return null;
    }

    /**
     * Hands directory to client.mkdir. Returns the empty string on success, otherwise the
     * SftpException message.
     */
    @Override
    public String getParentPath(String directory) {
        String result;
        try {
            client.mkdir(directory);
            result = "";
        } catch (SftpException e) {
            ThrowableExtension.printStackTrace(e);
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Flattens a tree in pre-order, so each input entry is added and a directory is followed at
     * once by everything beneath it. Child names are prefixed with the parent's name, so c.txt
     * inside b inside a comes out as a/b/c.txt. The recursion keeps rootPath fixed while the names
     * carry the relative path. A directory whose ls fails is still listed, but without children.
     */
    @Override
    public List<RemoteFile> listDirectory(String rootPath, List<RemoteFile> rootFiles) {
        List<RemoteFile> files = new ArrayList<>();

        for (RemoteFile file : rootFiles) {
            if (!file.isDirectory()) {
                files.add(file);
                continue;
            } else {
                files.add(file);
            }
            List<RemoteFile> listFiles = new ArrayList<>();
            List<RemoteFile> children = new ArrayList<>();
            try {
                RemoteFile.fromEntries(client.ls(String.format("%s/%s", rootPath, file.getName())), children);
            } catch (SftpException e) {
                ThrowableExtension.printStackTrace(e);
            }
            if (children != null) {
                for (RemoteFile entry: children) {
                    if (!".".equals(entry.getName()) && !"..".equals(entry.getName())) {
                        // The renamed entry is what later recursion joins onto rootPath, so
                        // grandchildren are listed at rootPath/parent/child.
                        entry.setName(String.format("%s/%s", file.getName(), entry.getName()));
                        listFiles.add(entry);
                    }
                }
                List<RemoteFile> realFiles = listDirectory(rootPath, listFiles);
                files.addAll(realFiles);
            }
        }

        return files;
    }

    @Override
    public void connect() throws Exception {
        client.connect();
    }

    @Override
    public List<RemoteFile> searchFiles(String rootPath, List<RemoteFile> files) {
        return RemoteEntryUtils.searchFiles(rootPath, files);
    }

    @Override
    public void disconnect() throws Exception {
        client.disconnect2();
    }

    @Override
    public TransportLogger getLogger() {
        return client.getLogger();
    }

    @Override
    public boolean isConnected() {
        return client.isConnected2();
    }
}
