package com.server.auditor.ssh.client.iaas.aws.fragments;

/**
 * Delivers the bucket count to the owner on success.
 */
final class BucketCountConsumer2 implements c.b.d.d_2 {
    private final S3BucketsFragment owner;

    BucketCountConsumer2(final S3BucketsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(final Object obj) throws Exception {
        owner.onBucketCountLoaded((Integer) obj);
    }
}
