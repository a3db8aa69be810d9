/*
 * Passes each error emitted by an RxJava stream, cast to Throwable, to
 * S3BucketsFragment.onBucketsError on the fragment given at construction.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import io.reactivex.functions.Consumer;

final class ThrowableConsumer implements Consumer {
    private final S3BucketsFragment fragment;

    ThrowableConsumer(S3BucketsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(Object arg) throws Exception {
        fragment.onBucketsError((Throwable) arg);
    }
}
