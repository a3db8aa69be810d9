/*
 * Turns a swipe-to-refresh gesture into AwsBucketsFragment.reloadBuckets, which forces the
 * existing bucket loader, id 1, to load again.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.support.v4.widget.SwipeRefreshLayout;

final class BucketsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final AwsBucketsFragment fragment;

    BucketsRefreshListener(AwsBucketsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.reloadBuckets();
    }
}
