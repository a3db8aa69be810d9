/*
 * RxJava success consumer that hands the bucket count from BucketCountMapper to
 * S3BucketsFragment.onBucketCountLoaded on the observing thread.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import io.reactivex.functions.Consumer;

final class BucketCountConsumer2 implements Consumer {
    private final S3BucketsFragment owner;

    BucketCountConsumer2(final S3BucketsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void accept(final Object obj) throws Exception {
        owner.onBucketCountLoaded((Integer) obj);
    }
}
