/*
 * Relays nav-header update signals to the view holder, which redraws the whole header whatever the
 * Boolean value is.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

final class NavHeaderObserver implements Observer {

    private final SyncPanelViewHolder viewHolder;

    NavHeaderObserver(SyncPanelViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onChanged(Object o) {
        viewHolder.onNavHeaderChanged((Boolean) o);
    }
}
