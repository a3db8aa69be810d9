package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.amazonaws.auth.BasicAWSCredentials;

/**
 * Stateless mapper from credentials to bucket count, kept as one shared instance.
 */
final class BucketCountMapper implements c.b.d.e_2 {
    static final c.b.d.e_2 INSTANCE = new BucketCountMapper();

    private BucketCountMapper() {
    }

    @Override
    public Object a(Object obj) throws Exception {
        return S3BucketsFragment.countBuckets((BasicAWSCredentials) obj);
    }
}
