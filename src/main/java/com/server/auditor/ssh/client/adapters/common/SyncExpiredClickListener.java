/*
 * Click handler set on the subtitle when a subscription expired before any sync; it asks the view
 * holder to start a purchase.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

final class SyncExpiredClickListener implements View.OnClickListener {

    private final SyncPanelViewHolder viewHolder;

    SyncExpiredClickListener(SyncPanelViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        viewHolder.onSyncExpiredClick(v);
    }
}
