/*
 * Subclasses SftpController for S3 and overrides only the two transfer steps, both of which hand
 * off to the FileSystemSession. fetch passes the current remote path, the entry's name and the
 * local folder's path. store passes the local file's path and the remote folder. Both report
 * through the given monitor and return the session's string.
 */
package com.server.auditor.ssh.client.sftp.aws.controller;

import com.jcraft.jsch.SftpProgressMonitor;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.sftp.SftpController;
import com.valmenex.terminal.session.FileSystemSession;

import java.io.File;

/**
 * A pane showing an S3 bucket (S3Transport): objects are fetched into and stored from device
 * storage through the transport's transfers, and have storage classes.
 */
public class AwsSftpController extends SftpController {

    public AwsSftpController(FileSystemSession session, HostBucketWrapper bucket) {
        super(session, bucket, 0);
    }

    @Override
    protected String fetch(String name, File folder, SftpProgressMonitor monitor) {
        return session.uploadFileWithProgress(getCurrentPath(), name, false, folder.getPath(), monitor);
    }

    @Override
    protected String store(File local, String dir, SftpProgressMonitor monitor) {
        return session.downloadFileWithProgress(local.getPath(), false, dir, monitor);
    }
}
