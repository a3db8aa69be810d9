/*
 * Serves the app's file-transport interface from the device's own storage rather than a network
 * connection. One working directory, which starts at external storage, is kept in currentPath.
 * resolvePath is the only method that moves it. The listing, permission, rename, delete,
 * folder-creation and recursive-listing methods resolve bare names against it, so they act on
 * whatever directory the last successful resolvePath chose. The connection methods do nothing, and
 * several operations return an empty string on success and a message on failure.
 */
package com.valmenex.terminal.transport.local;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.core.base.FileSystemTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.common.files.RemoteEntryUtils;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.valmenex.terminal.transport.core.types.FileLocation;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.sftp.SftpController;
import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SftpSessionLocalChannel extends FileSystemTransport {
    /**
     * Read once when the class is initialised; it is both the starting working directory and the
     * value getHomeDirectory returns.
     */
    private static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

    /**
     * Replaced by each successful directory listing in buildTransferCommand with a copy of what
     * that listing produced.
     */
    private List<RemoteFile> cachedEntries = new ArrayList<>();

    /**
     * Working directory that bare file names are joined to; it changes only when resolvePath
     * resolves to an existing directory.
     */
    private String currentPath = externalStoragePath;

    @Override
    public void connect() throws Exception {
        // DO Nothing
    }

    @Override
    public void disconnect() throws Exception {
        // DO Nothing
    }

    @Override
    public TransportLogger getLogger() {
        return new TransportLogger();
    }

    @Override
    public boolean isConnected() {
        // Always reports connected, since no connection is opened or closed.
        return true;
    }

    @Override
    public String getCurrentDirectory() {
        return currentPath;
    }

    @Override
    public String buildTransferCommand(FileLocation location, List<RemoteFile> destination, String target) {
        // Lists the entries of currentPath and appends them to destination without clearing it
        // first, so entries already in the list are kept. If currentPath is not a directory,
        // nothing is added and the cache is left unchanged.
        File dir = new File(currentPath);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();

            // listFiles returns null on an I/O error or missing permission; then no entries are
            // added, but the location is still applied to the list.
            if (files != null) {
                for (File file : files) {
                    destination.add(RemoteEntryUtils.fromFile(file));
                }
            }

            RemoteEntryUtils.applyLocation(destination, currentPath, location);

            cachedEntries.clear();
            cachedEntries.addAll(destination);
        }

        // Returns an empty string whatever the listing produced.
        return "";
    }

    @Override
    public String resolvePath(String name) {
        String path = name;

        // Example: "/sdcard/Download/.." splits into "", "sdcard", "Download", "..", giving a
        // length of 4. The loop then visits only indices 0 and 1, skips the empty one and yields
        // "/sdcard". "/sdcard/.." and a bare ".." both yield "/".
        if (name.endsWith("..")) {
            // Going up: rebuild the path without its last segment and the trailing ".."
            String[] paths = name.split("/");
            if (paths.length != 0) {
                path = "/";
                // Stops before the last two segments, which are the directory being left and the
                // "..". The separator is omitted after index length-3, the last segment kept, so
                // the result has no trailing slash.
                for (int i = 0; i < paths.length - 2; i++) {
                    if (!TextUtils.isEmpty(paths[i])) {
                        path = path + paths[i];
                        if (i != paths.length - 3) {
                            path = path + "/";
                        }
                    }
                }
            }
        } else if (name.startsWith("//")) {
            // A leading double slash is collapsed to one; for example, "//sdcard" becomes
            // "/sdcard".
            path = name.substring(1);
        }

        File file = new File(path);

        // Only an existing directory becomes the new working directory. Otherwise the empty string
        // is returned and currentPath stays as it was, so callers can treat an empty result as a
        // refused move.
        if (file.isDirectory()) {
            currentPath = path;
        } else {
            path = "";
        }

        return path;
    }

    @Override
    public List<RemoteFile> searchFiles(String matching, List<RemoteFile> sourceList) {
        return RemoteEntryUtils.searchFiles(matching, sourceList);
    }

    @Override
    public long getSize2(String path, List<RemoteFile> files) {
        return RemoteEntryUtils.getSize(path, files);
    }

    @SuppressLint("NewApi")
    @Override
    public String readChunk(String path, String filename, int mode) {
        // The target is named relative to currentPath. Each one-argument setter changes only the
        // owner's bit, and a failed setter is only logged, so the method returns an empty string
        // either way.
        File file = new File(String.format("%s/%s", currentPath, filename));

        // Owner permission bits: 0x40 execute, 0x100 read, 0x80 write
        if (file.setExecutable((mode & 0x40) != 0)) {
            Timber.d("SftpSessionLocalChannel setExecutable");
        } else {
            Timber.e("SftpSessionLocalChannel setExecutable");
        }

        // Example: mode 0644 octal, which is 0x1A4, leaves execute cleared and turns read and
        // write on; 0755 octal, which is 0x1ED, turns all three on.
        if (file.setReadable((mode & 0x100) != 0)) {
            Timber.d("SftpSessionLocalChannel setReadable");
        } else {
            Timber.e("SftpSessionLocalChannel setReadable");
        }

        if (file.setWritable((mode & 0x80) != 0)) {
            Timber.d("SftpSessionLocalChannel setWritable");
        } else {
            Timber.e("SftpSessionLocalChannel setWritable");
        }

        return "";
    }

    @Override
    public String renameFile(String path, String from, String to) {
        // Both names are joined to currentPath, so plain names rename within the working
        // directory. renameTo returns false on failure, which becomes a message naming the source
        // path.
        String srcFileName = String.format("%s/%s", currentPath, from);
        String tarFileName = String.format("%s/%s", currentPath, to);

        File srcFile = new File(srcFileName);
        File tarFile = new File(tarFileName);

        return srcFile.renameTo(tarFile) ? "" : "Unable to rename " + srcFileName;
    }

    @Override
    public String downloadFile(String filePath, SftpController.SftpDialogListener listener) {
        // Returns null, not the empty string that other methods here use for success.
        return null;
    }

    @Override
    public String copyFile(String source, String target, boolean isDir) {
        // Deletes currentPath/target. File.delete fails on a non-empty directory, so only files
        // and empty directories are removed; a failure is reported as a message.
        String filePath = String.format("%s/%s", currentPath, target);
        File file = new File(filePath);
        return file.delete() ? "" : "Unable to delete file " + filePath;
    }

    @Override
    public String uploadFile(String srcPath, String destPath, boolean isDir, String name, SftpProgressMonitor monitor) {
        // Calling this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String downloadFileWithProgress(String srcPath, boolean isDir, String destPath, SftpProgressMonitor monitor) {
        try {
            // Takes the last path segment. String.split drops trailing empty strings, so
            // "/sdcard/docs/" still yields "docs".
            String fileName = srcPath.split(File.separator)[srcPath.split(File.separator).length - 1];

            String savePath;

            // Example: with srcPath "/sdcard/a.txt" and destPath "/tmp/out", a file is saved as
            // "/tmp/out/a.txt"; when isDir is true, the copy goes to destPath itself.
            if (isDir) {
                savePath = destPath;
            } else {
                savePath = destPath + File.separator + fileName;
            }

            RemoteEntryUtils.copy(new File(srcPath), new File(savePath), monitor);
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            // Only an IOException becomes a returned message; other exceptions propagate to the
            // caller.
            return e.getMessage();
        }

        return "";
    }

    @Override
    public String uploadToS3(String path, StorageClass storageClass, SftpController.SftpDialogListener listener) {
        return null;
    }

    @Override
    public long getDirectorySize(String dirAbsolutePath, List<RemoteFile> dirContents) {
        // Calling this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getHomeDirectory() {
        return externalStoragePath;
    }

    @Override
    public String getParentPath(String newFolder) {
        boolean isCreated = true;

        // Absolute names are used as given and relative ones are resolved under currentPath. mkdir
        // creates only the last level, so a missing parent makes it fail. An existing path of any
        // kind, even a plain file, counts as success.
        File file = new File(newFolder).isAbsolute() ? new File(newFolder) : new File(currentPath, newFolder);
        if (!file.exists()) {
            isCreated = file.mkdir();
        }

        return isCreated ? "" : "Unable to create folder " + newFolder;
    }

    @Override
    public List<RemoteFile> listDirectory(String dirAbsolutePath, List<RemoteFile> fileList) {
        List<RemoteFile> entities = new ArrayList<>();

        // Flattens a tree into one list, with each directory followed immediately by its
        // descendants. For example, a directory "docs" holding "a.txt" produces "docs" and then
        // "docs/a.txt".
        for (RemoteFile remoteFile : fileList) {
            if (!remoteFile.isDirectory()) {
                entities.add(remoteFile);
            } else {
                entities.add(remoteFile);
                List<RemoteFile> remoteFiles = new ArrayList<>();
                List<RemoteFile> tmpList = new ArrayList<>();

                // The entry's name already carries its parent prefix after the first level, for
                // example "docs/img", so deeper levels resolve correctly under currentPath.
                File rootFile = new File(String.format("%s/%s", currentPath, remoteFile.getName()));
                if (rootFile.listFiles() != null) {
                    File[] files = rootFile.listFiles();
                    for (File oneFile : files) {
                        remoteFiles.add(RemoteEntryUtils.fromFile(oneFile));
                    }
                    if (remoteFiles != null) {
                        for (RemoteFile remoteFile1 : remoteFiles) {
                            // Skips children named "" or "src/main", and prefixes every other name
                            // with its parent's name before recursing.
                            if (!"".equals(remoteFile1.getName()) && !"src/main".equals(remoteFile1.getName())) {
                                String filename = String.format("%s/%s", remoteFile.getName(), remoteFile1.getName());
                                remoteFile1.setName(filename);
                                tmpList.add(remoteFile1);
                            }
                        }
                        entities.addAll(listDirectory(dirAbsolutePath, tmpList));
                    }
                }
            }
        }

        return entities;
    }
}
