/*
 * Reads the endpoint preference on each create call, so a changed endpoint applies only to clients
 * made afterwards.
 */
package com.server.auditor.ssh.client.sftp.aws;

import android.text.TextUtils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.server.auditor.ssh.client.app.AppComponent;

/**
 * Makes the app's S3 clients. The endpoint comes from the preference "s3_endpoint" (for example
 * http://127.0.0.1:9000, an S3-compatible server), Amazon's own when it is empty; a set endpoint
 * stays when a bucket's region is chosen, and buckets are reached by path.
 */
public final class S3Clients {

    public static final String PREF_ENDPOINT = "s3_endpoint";

    private S3Clients() {
    }

    public static AmazonS3Client create(AWSCredentials credentials) {
        final String address = AppComponent.getInstance().getSharedPreferences().getString(PREF_ENDPOINT, "");
        if (TextUtils.isEmpty(address)) {
            return new AmazonS3Client(credentials);
        }
        // The SDK's setRegion replaces the endpoint with the region's own, so this subclass sets
        // the stored address again straight after it.
        AmazonS3Client client = new AmazonS3Client(credentials) {
            @Override
            public void setRegion(Region region) {
                super.setRegion(region);
                setEndpoint(address);
            }
        };
        client.setEndpoint(address);
        // Path-style access puts the bucket in the URL path instead of the host name; a bare
        // address such as an IP can't take it as a subdomain.
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return client;
    }
}
