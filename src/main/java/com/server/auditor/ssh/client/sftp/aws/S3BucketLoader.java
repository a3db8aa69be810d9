/*
 * Loads, on a background thread, the S3 buckets reachable with an access key and secret key taken
 * from a Bundle. Each bucket is paired with its region and wrapped as a host entry that a pane can
 * connect to. The loader framework calls loadInBackground, which passes the work to loadBuckets.
 */
package com.server.auditor.ssh.client.sftp.aws;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;

import java.util.ArrayList;
import java.util.List;

public class S3BucketLoader extends AsyncTaskLoader {

    private String accessKey;
    private String secretKey;

    public S3BucketLoader(Context context, Bundle bundle) {
        super(context);
        // If an extra is missing, getString returns null, so the field stays null.
        this.accessKey = bundle.getString("access_key");
        this.secretKey = bundle.getString("secret_key");
    }

    @Override
    public Object loadInBackground() {
        return loadBuckets();
    }

    // Returns null when S3 rejects the request; buckets without a region are skipped.
    public List<HostBucketWrapper> loadBuckets() {
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey,
                secretKey);
        AmazonS3Client s3 = null;
        List<HostBucketWrapper> hostBucketWrappers = null;

        try {
            s3 = S3Clients.create(credentials);

            List<Bucket> buckets = s3.listBuckets();
            // The list is created only after listBuckets succeeds. A rejection there therefore
            // returns null, while an account with no buckets yields an empty list.
            hostBucketWrappers = new ArrayList<>();
            for (final Bucket bucket : buckets) {

                // Each bucket costs one more S3 request to fetch its location, and the region name
                // it returns is stored in the S3Connection.
                String regionName = s3.getBucketLocation(bucket.getName());
                if (!TextUtils.isEmpty(regionName)) {
                    hostBucketWrappers.add(new HostBucketWrapper(new SftpFragment.S3Connection(accessKey, secretKey, bucket, regionName)));
                }
            }
        } catch (AmazonS3Exception e) {
            return null;
        }
        return hostBucketWrappers;
    }
}
