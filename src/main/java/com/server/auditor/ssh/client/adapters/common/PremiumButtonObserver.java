/*
 * Relays premium-status changes to the view holder, which recomputes trial state from the current
 * purchase flow, not this Boolean.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

final class PremiumButtonObserver implements Observer {

    private final SyncPanelViewHolder viewHolder;

    PremiumButtonObserver(SyncPanelViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onChanged(Object o) {
        viewHolder.onSubscriptionChanged((Boolean) o);
    }
}
