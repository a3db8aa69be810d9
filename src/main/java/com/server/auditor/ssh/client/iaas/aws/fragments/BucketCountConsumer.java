package com.server.auditor.ssh.client.iaas.aws.fragments;

/**
 * Handles a successful bucket count, which leads to saving the keys and navigating.
 */
final class BucketCountConsumer implements c.b.d.d_2 {
    private final AwsImportFragment fragment;

    BucketCountConsumer(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(Object arg) throws Exception {
        fragment.onBucketsCounted((Integer) arg);
    }
}
