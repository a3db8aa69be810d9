/*
 * Stateless RxJava mapping step that turns BasicAWSCredentials into a bucket count through
 * S3BucketsFragment.countBuckets; exceptions it throws become stream errors.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.amazonaws.auth.BasicAWSCredentials;

import io.reactivex.functions.Function;

final class BucketCountMapper implements Function {
    static final Function INSTANCE = new BucketCountMapper();

    private BucketCountMapper() {
    }

    @Override
    public Object apply(Object obj) throws Exception {
        return S3BucketsFragment.countBuckets((BasicAWSCredentials) obj);
    }
}
