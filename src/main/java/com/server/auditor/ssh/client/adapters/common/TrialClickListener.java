/*
 * Click handler set on the subtitle once a synced subscription expires; it asks the view holder to
 * start a subscription purchase.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

final class TrialClickListener implements View.OnClickListener {

    private final SyncPanelViewHolder viewHolder;

    TrialClickListener(SyncPanelViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        viewHolder.onBillingClick(v);
    }
}
