/*
 * Relays promo index changes, cast to Integer, to the view holder, which picks one of three
 * banners from it.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

final class PromoObserver implements Observer {

    private final SyncPanelViewHolder viewHolder;

    PromoObserver(SyncPanelViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onChanged(Object o) {
        viewHolder.onPromoIndexChanged((Integer) o);
    }
}
