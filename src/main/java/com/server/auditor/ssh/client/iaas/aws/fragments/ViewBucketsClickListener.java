/*
 * Passes taps on the view-buckets button to AwsImportFragment.onViewBucketsClick, which starts
 * validation and the background bucket-listing check.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.view.View;

final class ViewBucketsClickListener implements View.OnClickListener {
    private final AwsImportFragment fragment;

    ViewBucketsClickListener(AwsImportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onViewBucketsClick(v);
    }
}
