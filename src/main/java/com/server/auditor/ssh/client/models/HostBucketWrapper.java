/*
 * Lets an S3 bucket be listed among hosts by posing as a Host whose address is the bucket name,
 * while carrying the S3 connection that the SFTP screen needs.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

/** An S3 bucket offered where hosts are picked, for the SFTP screen; its address is the bucket name. */
public class HostBucketWrapper extends Host {

    private final SftpFragment.S3Connection s3Connection;

    public HostBucketWrapper(SftpFragment.S3Connection s3Connection) {
        // Only the address is set, so this host has no settings and getType returns none.
        super(s3Connection.getBucket().getName());
        this.s3Connection = s3Connection;
    }

    public SftpFragment.S3Connection getS3Connection() {
        return s3Connection;
    }
}
