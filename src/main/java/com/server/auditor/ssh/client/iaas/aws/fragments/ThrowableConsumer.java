package com.server.auditor.ssh.client.iaas.aws.fragments;

/**
 * Passes a bucket-loading error from the Rx stream to the bucket fragment.
 */
final class ThrowableConsumer implements c.b.d.d_2 {
    private final S3BucketsFragment fragment;

    ThrowableConsumer(S3BucketsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(Object arg) throws Exception {
        fragment.onBucketsError((Throwable) arg);
    }
}
