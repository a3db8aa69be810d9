/*
 * Relays sync-in-progress changes, cast to Boolean, to the view holder, which refreshes the
 * subtitle and account initial.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

final class SyncStatusObserver implements Observer {

    private final SyncPanelViewHolder viewHolder;

    SyncStatusObserver(SyncPanelViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onChanged(Object o) {
        viewHolder.onSyncStatusChanged((Boolean) o);
    }
}
