/*
 * Forwards each logged-in state change to the panel view holder, cast to Boolean, so null passes
 * through as null.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

final class AuthObserver implements Observer {

    private final SyncPanelViewHolder viewHolder;

    AuthObserver(SyncPanelViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onChanged(Object o) {
        viewHolder.onAuthChanged((Boolean) o);
    }
}
