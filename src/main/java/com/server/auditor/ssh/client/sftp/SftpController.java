/*
 * Wraps one FileSystemSession for a pane. Every public operation except changeStorageClass is
 * queued on a single worker thread, so session calls run one at a time in the order asked. Each
 * result is posted back to the listener through the main looper. currentPath is written by the
 * worker and read from other threads, including another controller's worker, hence volatile.
 * Copies choose a route by their source. From device storage, a file goes straight to the
 * destination; otherwise it is fetched into a fresh cache folder and then stored by the
 * destination controller.
 */
package com.server.auditor.ssh.client.sftp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amazonaws.services.s3.model.StorageClass;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.valmenex.terminal.session.FileSystemSession;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.valmenex.terminal.transport.core.types.FileLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One pane's file system (device storage, an SFTP host or an S3 bucket): runs the session's calls
 * one after another on a worker thread and tells the pane's SftpStateListener on the main thread.
 * Copies to another pane's controller go through device storage.
 */
public class SftpController {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    protected final FileSystemSession session;
    private final Connection connection;
    private final long connectionId;
    /**
     * The listener must be set before any operation runs, because the posted calls use it without
     * a null check.
     */
    private SftpStateListener listener;
    private volatile String currentPath = "";

    public SftpController(FileSystemSession session, Connection connection, long connectionId) {
        this.session = session;
        this.connection = connection;
        this.connectionId = connectionId;
    }

    public void setStateListener(SftpStateListener listener) {
        this.listener = listener;
    }

    public Connection getConnection() {
        return connection;
    }

    /** 0 on device storage and for S3 buckets (stored hosts have their own id). */
    public long getConnectionId() {
        return connectionId;
    }

    public FileSystemSession getSession() {
        return session;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /** The host or bucket shown, or null on device storage. */
    public Connection getSelectedHost() {
        return isLocal() ? null : connection;
    }

    /** 0 where only the owner's permission bits can be set (device storage), else -1. */
    public long getUid() {
        return isLocal() ? 0 : -1;
    }

    protected boolean isLocal() {
        return connection.getType() == ConnectionType.local;
    }

    private void run(Runnable task) {
        worker.execute(task);
    }

    private void post(Runnable task) {
        main.post(task);
    }

    private static String join(String dir, String name) {
        // For example, join("/home", "a") and join("/home/", "a") both give "/home/a".
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        // For example, "/home/a" gives "/home", while "/a" and a path with no slash both give "/".
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static String name(String path) {
        // For example, "/home/a.txt" gives "a.txt". A path with no slash is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Starts at the home folder: the listener hears of it, then resets and asks for the path. */
    public void start() {
        run(() -> {
            final String home = session.getRootPath();
            post(() -> listener.onHomePathReceived(home));
        });
    }

    /** Goes back to the home folder. */
    public void reset() {
        run(() -> session.getAbsolutePath(session.getRootPath()));
    }

    public void requestCurrentPath() {
        run(() -> {
            // The worker stores the value before posting, so operations queued after this one
            // already use the new path.
            final String path = session.currentTime();
            currentPath = path;
            post(() -> listener.onCurrentPathReceived(path));
        });
    }

    /** Opens a folder (a path ending in ".." goes up); a folder that does not open is reported. */
    public void changeDirectory(final String path) {
        run(() -> {
            final String resolved = session.getAbsolutePath(path);
            // A null or empty answer from the session counts as a failure. currentPath then stays
            // where it was, and the pane receives a null list with the message.
            if (TextUtils.isEmpty(resolved)) {
                final String error = TermiusApplication.getAppContext().getString(R.string.sftp_open_folder_failed, path);
                post(() -> listener.onFilesListed(null, error));
            } else {
                currentPath = resolved;
                post(() -> listener.onCurrentPathReceived(resolved));
            }
        });
    }

    /** Lists the current folder, a ".." entry first below the top. */
    public void listFiles(final FileLocation location) {
        run(() -> {
            final List<RemoteFile> files = new ArrayList<>();
            final String error = session.resolvePath(location, files, currentPath);
            // Below the root, a ".." entry is inserted at index 0 unless the first entry already
            // is one; at "/" none is added. The list is posted even when error is set.
            if (!"/".equals(currentPath) && (files.isEmpty() || !"..".equals(files.get(0).getName()))) {
                files.add(0, new RemoteFile("..", "d", 0, true, 0));
            }
            post(() -> listener.onFilesListed(files, error));
        });
    }

    public void createFolder(final String path) {
        run(() -> {
            final String error = session.getParentPath(path);
            post(() -> listener.onFolderCreated(error));
        });
    }

    /** Renames an entry within its folder; an unchanged name is left as it is. */
    public void rename(final String oldPath, final String newPath) {
        run(() -> {
            String dir = parent(oldPath);
            // newPath may be given in full or as a bare name. The old entry's folder plus a slash
            // is stripped, so old "/home/a" with new "/home/b" gives the target "b".
            String target = newPath.startsWith(dir + "/") ? newPath.substring(dir.length() + 1) : newPath;
            // An unchanged path never reaches the session and reports an empty error.
            final String error = oldPath.equals(newPath) ? "" : session.renameFile(dir, name(oldPath), target);
            post(() -> listener.onFileRenamed(error));
        });
    }

    /** Sets the permission bits, e.g. 0x1ED (octal 755). */
    public void setPermissions(final String path, final int permissions) {
        run(() -> {
            final String error = session.copyFile(parent(path), name(path), permissions);
            post(() -> listener.onPermissionsChanged(error));
        });
    }

    public void deleteFiles(final List<RemoteFile> files) {
        run(() -> delete(files, 0, false));
    }

    /**
     * Deletes the entries from the given one on. A failure asks the listener what to do: retry it,
     * skip it, skip every failure, or stop.
     */
    private void delete(final List<RemoteFile> files, int from, final boolean skipErrors) {
        for (int i = from; i < files.size(); i++) {
            final RemoteFile file = files.get(i);
            final String error = session.moveFile(currentPath, file.getName(), file.isDirectory());
            // A non-empty error stops the loop unless skipErrors is set. The remaining work
            // resumes on the worker only after the user picks a button.
            if (!TextUtils.isEmpty(error) && !skipErrors) {
                final int index = i;
                // The choice is handled back on the worker. Cancel restarts at files.size(), so
                // the loop is skipped and only the final report is posted. Retry restarts at the
                // failed index, Skip at the next one, and Skip all at the next one with every
                // later error ignored.
                post(() -> listener.onRemoveFinished(file.getName(), error, choice -> run(() -> {
                    if (choice.getId() == R.id.btnCancel) {
                        delete(files, files.size(), false);
                    } else {
                        delete(files, choice.getId() == R.id.btnRetry ? index : index + 1,
                                choice.getId() == R.id.btnSkipAll);
                    }
                })));
                return;
            }
        }
        // Reached once every entry has been handled or skipped. A null name and an empty error
        // tell the listener the batch is over.
        post(() -> listener.onRemoveFinished(null, "", null));
    }

    /**
     * Copies the entries (folders with everything in them) into the destination's current folder,
     * reporting progress to the monitor and the result to onSendFinished. A failure asks as
     * deletes do.
     */
    public void sendFiles(final List<RemoteFile> files, final SftpController destination,
                          final SftpProgressMonitor monitor) {
        // The entries pass, as a copy of the caller's list, through the session's listFiles with
        // currentPath on the worker. The result is then sent from index 0.
        run(() -> send(session.listFiles(currentPath, new ArrayList<>(files)), 0, false, destination, monitor));
    }

    private void send(final List<RemoteFile> entries, int from, final boolean skipErrors,
                      final SftpController destination, final SftpProgressMonitor monitor) {
        for (int i = from; i < entries.size(); i++) {
            final RemoteFile entry = entries.get(i);
            final String error = copy(entry, destination, monitor);
            if (!TextUtils.isEmpty(error) && !skipErrors) {
                final int index = i;
                // Failures are handled as in delete, but through onSendFinished. The final report
                // passes an empty name and an empty error.
                post(() -> listener.onSendFinished(entry.getName(), error, choice -> run(() -> {
                    if (choice.getId() == R.id.btnCancel) {
                        send(entries, entries.size(), false, destination, monitor);
                    } else {
                        send(entries, choice.getId() == R.id.btnRetry ? index : index + 1,
                                choice.getId() == R.id.btnSkipAll, destination, monitor);
                    }
                })));
                return;
            }
        }
        post(() -> listener.onSendFinished("", "", null));
    }

    private String copy(RemoteFile entry, SftpController destination, SftpProgressMonitor monitor) {
        // The target is built from the destination's currentPath, read on this worker thread, so
        // the destination folder must be chosen before the copy starts.
        String target = join(destination.currentPath, entry.getName());
        if (entry.isDirectory()) {
            // A directory entry is passed to the destination session's getParentPath with the full
            // target path, and no data is transferred for it.
            return destination.session.getParentPath(target);
        }
        if (isLocal()) {
            // When the source is device storage, the file is already on the device, so the
            // destination stores it straight from currentPath.
            return destination.store(new File(currentPath, entry.getName()), parent(target), monitor);
        }
        // A remote file goes through a new cache folder named with System.nanoTime(). store runs
        // only when fetch reported no error, and the cached file is deleted whatever the result.
        File folder = new File(TermiusApplication.getAppContext().getCacheDir(), "sftp" + System.nanoTime());
        File local = new File(folder, entry.getName());
        local.getParentFile().mkdirs();
        String error = fetch(entry.getName(), folder, monitor);
        if (TextUtils.isEmpty(error)) {
            error = destination.store(local, parent(target), monitor);
        }
        local.delete();
        return error;
    }

    /** Copies the entry of the current folder into the device folder, keeping its relative path. */
    protected String fetch(String name, File folder, SftpProgressMonitor monitor) {
        return session.downloadFileWithProgress(join(currentPath, name), false,
                new File(folder, name).getParent(), monitor);
    }

    /** Copies a device file into the folder of this file system. */
    protected String store(File local, String dir, SftpProgressMonitor monitor) {
        if (isLocal()) {
            // When this side is device storage, the download call receives the local file's path
            // and the target folder. Otherwise the upload call receives the folder, the file name
            // and the file's own folder.
            return session.downloadFileWithProgress(local.getPath(), false, dir, monitor);
        }
        return session.uploadFileWithProgress(dir, local.getName(), false, local.getParent(), monitor);
    }

    /** The S3 storage class of an entry of the current folder, told to the listener. */
    public void getStorageClass(final String name, final StorageClassSelectionDialog.StorageClassListener listener) {
        run(() -> session.downloadFile(join(currentPath, name),
                storageClass -> post(() -> listener.onStorageClassSelected(storageClass))));
    }

    public void changeStorageClass(String path, StorageClass storageClass, SftpDialogListener callback) {
        // Unlike the other operations, this calls the session directly on the caller's thread, not
        // on the worker.
        session.uploadToS3(path, storageClass, callback);
    }

    /** Types the text into the open terminal of this pane's host; false when there is none. */
    public boolean pasteToTerminal(String text) {
        // The text goes to the first active connection whose terminal session exists and whose
        // host id equals this connection's. Later matches are ignored.
        for (ActiveConnection active : SessionManager.getInstance().getActiveConnections()) {
            TerminalSession terminal = SessionManager.getInstance().getSession((int) active.getId());
            if (terminal != null && active.getHostId() != null && active.getHostId().equals(connection.getHostId())) {
                terminal.sendText(text);
                return true;
            }
        }
        return false;
    }

    public interface SftpDialogListener {

        void onStorageClassChanged(StorageClass storageClass);
    }
}
