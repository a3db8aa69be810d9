/*
 * Receives the bucket count from a successful listing check and hands it to
 * AwsImportFragment.onBucketsCounted, which saves the keys if asked and opens the bucket list.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import io.reactivex.functions.Consumer;

final class BucketCountConsumer implements Consumer {
    private final AwsImportFragment fragment;

    BucketCountConsumer(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(Object arg) throws Exception {
        fragment.onBucketsCounted((Integer) arg);
    }
}
