/*
 * Pull-to-refresh listener. Each swipe-refresh gesture calls the captured fragment's applyShowMode
 * and does nothing else.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.support.v4.widget.SwipeRefreshLayout;

final class RefreshRelay implements SwipeRefreshLayout.OnRefreshListener {
    private final SftpFileFragment owner;

    RefreshRelay(SftpFileFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onRefresh() {
        owner.applyShowMode();
    }
}
