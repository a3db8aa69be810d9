/*
 * Presents an S3 bucket as a remote file system: the whole key listing is fetched into an S3Tree,
 * and directory listings, sizes and storage classes are answered from that tree. Paths arrive with
 * a leading '/', which is stripped before a path is used as a key, and folders are keys ending in
 * '/'. Transfers go through TransferUtility and block the calling thread on a lock until the
 * listener reports a final state. The refreshCount field decides whether a listing reuses the
 * cached tree or lists the bucket again. String results are mostly "" on success and an error text
 * otherwise.
 */
package com.valmenex.terminal.transport.s3;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CopyObjectResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.valmenex.terminal.transport.common.files.RemoteEntryUtils;
import com.valmenex.terminal.transport.core.types.FileLocation;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.sftp.SftpController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import timber.log.Timber;

public class S3Transport extends com.valmenex.terminal.transport.core.base.FileSystemTransport {
    private AmazonS3Client s3Client;
    private Bucket bucket;

    private String currentPath = "/";
    /**
     * Cached result of the bucket location lookup; null until the first refreshTree.
     */
    private String bucketRegion = null;
    /**
     * Counts listings since the last reset by resolvePath or listDirectory; a count above 1 forces
     * a fresh bucket listing.
     */
    private int refreshCount = 0;
    private S3Tree tree = new S3Tree();
    /**
     * Formats listing dates as "MMM dd yyyy" in UTC, the zone set in the constructor.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());

    public S3Transport(AmazonS3Client s3Client, Bucket bucket) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.s3Client = s3Client;
        this.bucket = bucket;
    }

    /**
     * Replaces the tree rather than merging into it, so keys removed from the bucket also
     * disappear from the tree.
     */
    private void rebuildTree(List<S3ObjectSummary> summaries) {
        tree = new S3Tree();
        for (S3ObjectSummary summary : summaries) {
            tree.addEntry(summary.getKey(), summary);
        }
    }

    private void refreshTree() {
        String bucketRegion = this.bucketRegion;
        if (bucketRegion == null) {
            s3Client.setRegion(Region.getRegion(Regions.DEFAULT_REGION));
            bucketRegion = s3Client.getBucketLocation(bucket.getName());
            this.bucketRegion = bucketRegion;
        }
        // The region is looked up once per transport against the default region, cached, and then
        // applied before every listing. Buckets of us-east-1 answer the location "US".
        s3Client.setRegion(Region.getRegion("US".equals(bucketRegion) ? Regions.US_EAST_1 : Regions.fromName(bucketRegion)));
        // listObjects returns one page; following isTruncated with listNextBatchOfObjects collects
        // every summary before the tree is rebuilt.
        ObjectListing objectListing = s3Client.listObjects(bucket.getName());
        List<S3ObjectSummary> result = new ArrayList<>(objectListing.getObjectSummaries());
        while (objectListing.isTruncated()) {
            objectListing = s3Client.listNextBatchOfObjects(objectListing);
            result.addAll(objectListing.getObjectSummaries());
        }
        rebuildTree(result);
    }

    private void resetTree() {
        tree = new S3Tree();
    }

    /**
     * Leaves an empty tree, which makes the next listing fetch the bucket.
     */
    private void initTree() {
        resetTree();
    }

    @Override
    public long getSize2(String attrs, List<RemoteFile> listProc) {
        return RemoteEntryUtils.getSize(attrs, listProc);
    }

    @Override
    public String getCurrentDirectory() {
        return currentPath;
    }

    /**
     * Fills listProc with the children of currentPath as ls-like attribute strings. After
     * resolvePath the count becomes 1, so the cached tree is used unless it is empty; any later
     * call without a reset lists the bucket again. An S3 error is returned as its message and
     * leaves listProc untouched.
     */
    @Override
    public String buildTransferCommand(FileLocation sort, List<RemoteFile> listProc, String currentPath) {
        refreshCount++;
        try {
            if (tree == null || tree.isEmpty2() || refreshCount > 1) {
                refreshTree();
            }
        } catch (AmazonS3Exception e) {
            return e.getErrorMessage();
        }
        // Strips all leading '/' and appends one, matching findNode's directory form: "/docs"
        // becomes "docs/", while "/" becomes "" and selects the root.
        String currentPath_ = currentPath;
        while (currentPath_.startsWith("/")) {
            currentPath_ = currentPath_.substring(1);
        }
        if (!TextUtils.isEmpty(currentPath_))
            currentPath_ += "/";
        S3Node node = tree.getRoot().findNode(currentPath_);
        if (node != null) {
            for (S3Node child : node.getChildren()) {
                // For a 1024-byte STANDARD object the string becomes "standard 1  -  -   1024  "
                // followed by the date; a directory starts with '-' and gives its number of
                // children instead of 1.
                StringBuilder builder = new StringBuilder();
                S3ObjectSummary s3ObjectSummary = child.getSummary();
                if (s3ObjectSummary != null && !child.isDirectory()) {
                    String type = s3ObjectSummary.getStorageClass();
                    builder.append(type.replace(" ", "_").toLowerCase());
                } else {
                    builder.append('-');
                }

                int n = child.getChildren().size();
                if (n == 0 && !child.isDirectory())
                    n = 1;
                builder.append(' ').append(n);

                n = 2;
                for (int i = 0; i < n; ++i) {
                    builder.append(' ').append(' ').append('-');
                }

                builder.append(' ').append(' ').append(' ');
                // The column holds the recursive total, so a directory shows the bytes of
                // everything under it.
                builder.append(child.getTotalSize());

                if (s3ObjectSummary != null) {
                    builder.append(' ').append(' ').append(dateFormat.format(s3ObjectSummary.getLastModified()));
                } else {
                    Date modified = child.getLastModified();
                    if (modified != null) {
                        builder.append(' ').append(' ').append(dateFormat.format(modified));
                    } else {
                        builder.append(' ').append(' ').append("? ? ?");
                    }
                }
                // The RemoteFile size is only the node's own object size, 0 for a directory
                // without a marker, so getDirectorySize counts nested bytes once.
                long size = child.getSummary() != null ? child.getSummary().getSize() : 0;
                listProc.add(new RemoteFile(child.getName(), builder.toString(), size, child.isDirectory(), 0));
            }
        }
        // Uses the field currentPath, set by resolvePath, not the parameter of the same name.
        RemoteEntryUtils.applyLocation(listProc, this.currentPath, sort);
        return "";
    }

    /**
     * Normalizes to one leading '/' and, for a trailing "..", drops the last two segments:
     * "/docs/sub/.." splits to ["", "docs", "sub", ".."], keeps only "docs" and gives "/docs",
     * while "/docs/.." gives "/". The result becomes the current path and resets refreshCount so
     * the next listing may reuse the cached tree.
     */
    @Override
    public String resolvePath(String path) {
        while (path.startsWith("/"))
            path = path.substring(1);
        String currentPath_ = "/" + path;
        if (currentPath_.endsWith("..")) {
            String[] dirs = currentPath_.split("/");
            if (dirs.length != 0) {
                currentPath_ = "/";
                for (int i = 0; i < dirs.length - 2; ++i) {
                    if (TextUtils.isEmpty(dirs[i]))
                        continue;
                    currentPath_ += dirs[i];
                    if (i != dirs.length - 3)
                        currentPath_ += "/";
                }
            }
        }
        this.currentPath = currentPath_;
        refreshCount = 0;
        return currentPath_;
    }


    /**
     * Returns null at once; nothing is sent when the key is not in the cached tree. A directory
     * key matches there only with its trailing '/'.
     */
    @Override
    public String uploadToS3(String path, final StorageClass storageClass, final SftpController.SftpDialogListener status) {
        String key = path;
        while (key.startsWith("/")) {
            key = key.substring(1);
        }
        // The storage class is changed off the main thread, and the listener is called on the main
        // thread once the call succeeds.
        if (tree.getRoot().findNode(key) != null) {
            final String key_ = key;
            new AsyncTask<Void, Integer, Void>() {
                private boolean changed = false;
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        s3Client.changeObjectStorageClass(bucket.getName(), key_, storageClass);
                        changed = true;
                    } catch (RuntimeException e) {
                        // Failures are only logged, so changed stays false and the listener is not
                        // called.
                        Timber.e(e);
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void v) {
                    super.onPostExecute(v);
                    if (changed)
                        status.onStorageClassChanged(storageClass);
                }
            }.execute();
        }
        return null;
    }

    /**
     * Reports the stored storage class of a found object to the listener; no data is transferred
     * and the result is always "".
     */
    @Override
    public String downloadFile(String path, final SftpController.SftpDialogListener status) {
        while (path.startsWith("/"))
            path = path.substring(1);
        S3Node file;
        if ((file = tree.getRoot().findNode(path)) != null) {
            if (file.getSummary() != null && file.getSummary().getStorageClass() != null)
                status.onStorageClassChanged(StorageClass.fromValue(file.getSummary().getStorageClass()));
        }
        return "";
    }

    @Override
    public String readChunk(String path, String str, int isFirstMessage) {
        return null;
    }

    @Override
    public List<RemoteFile> searchFiles(String regex, List<RemoteFile> listProc) {
        return RemoteEntryUtils.searchFiles(regex, listProc);
    }

    /**
     * Renames by copying the object to the new key in the same bucket, and deletes the old key
     * only after copyObject returns a result. With currentPath "/" the format gives "//a", and the
     * loops strip both slashes to give "a".
     */
    @Override
    public String renameFile(String dir, String oldName, String newName) {
        String oldPath = String.format("%s/%s", currentPath, oldName);
        String newPath = String.format("%s/%s", currentPath, newName);
        while (oldPath.startsWith("/")) { oldPath = oldPath.substring(1); }
        while (newPath.startsWith("/")) { newPath = newPath.substring(1); }

        CopyObjectResult result = s3Client.copyObject(bucket.getName(), oldPath, bucket.getName(), newPath);
        if (result != null)
            s3Client.deleteObject(bucket.getName(), oldPath);
        else
            return "Error copy";
        return "";
    }

    /**
     * When dirFlag is set, only a local directory absoluteDir/name is created. Otherwise the
     * object dirPath + name is downloaded into absoluteDir/name, with progress reported to monitor
     * and the caller blocked until the transfer ends.
     */
    @Override
    public String uploadFile(String dir, String name, boolean dirFlag, String absoluteDir, final SftpProgressMonitor monitor) {
        if (dirFlag) {
            String fullPath = String.format("%s/%s", absoluteDir, name);
            File createdDir = new File(fullPath);
            createdDir.mkdir();
            return createdDir.exists() ? "" : "Unable create dir with name " + name;
        }
        File localDirectory = new File(absoluteDir);
        File localFile = new File(localDirectory, name);

        // Drops the first character of dir, taken to be its leading '/': "/docs" gives "docs/" and
        // "/" gives "", so the key is "docs/name" or "name".
        String dirPath = dir.substring(1);
        if (!TextUtils.isEmpty(dirPath)) {
            dirPath += "/";
        }

        String fullPath = dirPath + name;

        S3Node s3Node = tree.getRoot().findNode(fullPath);
        // The expected byte total comes from the cached tree node for the key.
        monitor.init(SftpProgressMonitor.GET, dir + "/" + name, localDirectory+ "/" + name, s3Node.getTotalSize());

        final Object monitor2 = new Object();
        final AtomicBoolean completed = new AtomicBoolean(false);
        // The lock is taken before the download starts and is released only inside wait, so the
        // listener's synchronized block cannot run before the waiter is ready and its notification
        // cannot be lost.
        synchronized (monitor2) {
            final AtomicBoolean done = new AtomicBoolean(false);
            TransferUtility transferUtility = new TransferUtility(s3Client, TermiusApplication.getAppContext());
            TransferObserver observer = transferUtility.download(bucket.getName(), fullPath, localFile);
            observer.setTransferListener(new TransferListener() {
                long lastBytes = 0;
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // PAUSED, CANCELED and FAILED also end the wait; only COMPLETED makes the
                    // method report success.
                    switch (state) {
                        case PAUSED:
                        case COMPLETED:
                        case CANCELED:
                        case FAILED:
                            monitor.end();
                            synchronized (monitor2) {
                                completed.set(state == TransferState.COMPLETED);
                                done.set(true);
                                monitor2.notifyAll();
                            }
                    }
                    Timber.d("State changed: %s", state.name());
                }
                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Timber.d("bytes current %s", bytesCurrent);
                    // The monitor takes increments, so each callback passes the bytes added since
                    // the previous callback.
                    monitor.count(bytesCurrent - lastBytes);
                    lastBytes = bytesCurrent;
                }
                @Override
                public void onError(int id, Exception ex) {
                    Timber.e(ex);
                    synchronized (monitor2) {
                        monitor2.notify();
                    }
                }
            });
            // block until the transfer reaches a final state
            try {
                while (!done.get()) {
                    monitor2.wait();
                }
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return completed.get() ? "" : "Error download file";
    }

    @Override
    public String copyFile(String dir, String name, boolean dirFlag) {
        // For a directory the key gets a trailing '/', so the folder marker object is the one
        // deleted.
        String pathToRemove = dir + "/" + name;
        while (pathToRemove.startsWith("/"))
            pathToRemove = pathToRemove.substring(1);
        if (!dirFlag)
            s3Client.deleteObject(bucket.getName(), pathToRemove);
        else
            s3Client.deleteObject(bucket.getName(), pathToRemove.endsWith("/") ? pathToRemove : pathToRemove + "/");
        return "";
    }

    /**
     * Uploads local data. For a directory, an existing empty local folder becomes an empty remote
     * marker named fileName with a trailing '/'. A non-empty folder returns "" with nothing sent,
     * and a missing one falls through to "". For a file, the key is fileName, a '/', then the
     * file's name, and the upload blocks like the download in uploadFile.
     */
    @Override
    public String downloadFileWithProgress(String absolutePath, boolean dirFlag, String fileName, final SftpProgressMonitor monitor) {
        if (dirFlag) {
            String path = absolutePath;
            File f = new File(path);
            if (f.exists()) {
                String[] files = f.list();
                // File.list returns null when the path cannot be read as a directory, and that
                // case is reported as an error.
                if (files != null) {
                    // if folder is not empty
                    if (files.length > 0) {
                        return "";
                    }
                    // handle mkdir
                    fileName = !fileName.endsWith("/") ? fileName + "/" : fileName;
                    monitor.init(SftpProgressMonitor.PUT, absolutePath, fileName, 0);
                    while (fileName.startsWith("/"))
                        fileName = fileName.substring(1);
                    PutObjectResult putObjectResult = s3Client.putObject(bucket.getName(), fileName, "");
                    if (putObjectResult != null) {
                        return "";
                    }
                    return "Error create folder";
                } else {
                    return "Error ls put folder";
                }
            }
        } else {
            File f = new File(absolutePath);
            if (f.exists()) {
                // Example: fileName "/docs" and local file a.txt give "/docs/a.txt", then
                // "docs/a.txt" once the leading '/' is stripped.
                String fileFullPath = (!fileName.endsWith("/") ? fileName + "/" : fileName) + f.getName();
                monitor.init(SftpProgressMonitor.PUT, absolutePath, fileFullPath, f.length());

                while (fileFullPath.startsWith("/"))
                    fileFullPath = fileFullPath.substring(1);

                final Object monitor2 = new Object();
                // Same locking as uploadFile: the lock is held until wait releases it, and done
                // keeps stray wakeups from ending the wait.
                synchronized (monitor2) {
                    final AtomicBoolean done = new AtomicBoolean(false);
                    final AtomicBoolean completed = new AtomicBoolean(false);
                    TransferUtility transferUtility = new TransferUtility(s3Client, TermiusApplication.getAppContext());
                    TransferObserver observer = transferUtility.upload(bucket.getName(), fileFullPath, f);
                    observer.setTransferListener(new TransferListener() {
                        long lastBytes = 0;

                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            switch (state) {
                                case PAUSED:
                                case COMPLETED:
                                case CANCELED:
                                case FAILED:
                                    monitor.end();
                                    synchronized (monitor2) {
                                        completed.set(state == TransferState.COMPLETED);
                                        done.set(true);
                                        monitor2.notifyAll();
                                    }
                            }
                            Timber.d("State changed: %s", state.name());
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            Timber.d("bytes current %s", bytesCurrent);
                            monitor.count(bytesCurrent - lastBytes);
                            lastBytes = bytesCurrent;
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            Timber.e(ex);
                            synchronized (monitor2) {
                                monitor2.notify();
                            }
                        }
                    });
                    // block until the transfer reaches a final state
                    try {
                        while (!done.get()) {
                            monitor2.wait();
                        }
                    } catch (InterruptedException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    return completed.get() ? "" : "Error upload file";
                }
            }
        }
        return "";

    }

    /**
     * Sums the own sizes of every entry in the flattened listing from listDirectory, so each
     * object's bytes are counted once.
     */
    @Override
    public long getDirectorySize(String dir, List<RemoteFile> listProc) {
        List<RemoteFile> lp = listDirectory(dir, listProc);
        long total = 0;
        for (RemoteFile childLp : lp) {
            total += childLp.getSize();
        }
        return total;
    }

    @Override
    public String getHomeDirectory() {
        return "/";
    }

    /**
     * Creates a folder marker: the key is dir without its leading '/' and with a trailing one,
     * stored with an empty body.
     */
    @Override
    public String getParentPath(String dir) {
        while (dir.startsWith("/"))
            dir = dir.substring(1);
        dir = !dir.endsWith("/") ? dir + "/" : dir;
        PutObjectResult putObjectResult = s3Client.putObject(bucket.getName(), dir, "");
        if (putObjectResult != null) {
            return "";
        }
        return "not applicable";
    }

    /**
     * Flattens a directory listing: every entry is kept, and each directory is listed from the
     * tree, its entries renamed to "parent/child" and expanded the same way. Example: for dir
     * "/docs" and entry "sub" holding "x", the listing of "/docs/sub" yields "sub/x". A directory
     * "sub/x" is then listed as "/docs/sub/x".
     */
    @Override
    public List<RemoteFile> listDirectory(String dir, List<RemoteFile> listProc) {
        List<RemoteFile> listProcResult = new ArrayList<>();
        for (RemoteFile l : listProc) {
            if (!l.isDirectory()) {
                listProcResult.add(l);
            } else {
                listProcResult.add(l);
                List<RemoteFile> listProcAll = new ArrayList<>();
                List<RemoteFile> listProcFolder = new ArrayList<>();
                // Resetting the count keeps buildTransferCommand on the cached tree instead of
                // listing the bucket once per folder.
                refreshCount = 0;
                buildTransferCommand(FileLocation.Abc_show, listProcAll, String.format("%s/%s", dir, l.getName()));
                for (RemoteFile ll : listProcAll) {
                    if (!".".equals(ll.getName()) && !"..".equals(ll.getName())) {
                        ll.setName(String.format("%s/%s", l.getName(), ll.getName()));
                        listProcFolder.add(ll);
                    }
                }
                listProcResult.addAll(listDirectory(dir, listProcFolder));
            }
        }
        return listProcResult;
    }

    @Override
    public void connect() throws Exception {
        // Only starts with an empty tree; the first listing then fetches the bucket because the
        // tree is empty.
        initTree();
    }

    @Override
    public void disconnect() throws Exception {
        if (s3Client != null) {
            s3Client.shutdown();
        }
    }

    @Override
    public TransportLogger getLogger() {
        return new TransportLogger();
    }

    /**
     * Reports a connection without checking the client.
     */
    @Override
    public boolean isConnected() {
        return true;
    }
}
