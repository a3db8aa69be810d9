/*
 * Receives the error from the bucket-listing check and passes it, cast to Throwable, to
 * AwsImportFragment.onListBucketsFailed, which logs it and flags both key fields.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import io.reactivex.functions.Consumer;

final class ListBucketsErrorConsumer implements Consumer {
    private final AwsImportFragment fragment;

    ListBucketsErrorConsumer(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(Object arg) throws Exception {
        fragment.onListBucketsFailed((Throwable) arg);
    }
}
