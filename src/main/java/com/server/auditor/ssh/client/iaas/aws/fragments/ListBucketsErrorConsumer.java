package com.server.auditor.ssh.client.iaas.aws.fragments;

/**
 * Handles a failed bucket listing by marking both key fields invalid.
 */
final class ListBucketsErrorConsumer implements c.b.d.d_2 {
    private final AwsImportFragment fragment;

    ListBucketsErrorConsumer(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(Object arg) throws Exception {
        fragment.onListBucketsFailed((Throwable) arg);
    }
}
