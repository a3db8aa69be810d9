/*
 * Passes every purchase-flow update, cast to PurchaseFlow, to the view holder so the trial button
 * and subtitle are redrawn.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.arch.lifecycle.Observer;

import com.server.auditor.ssh.client.billing.PurchaseFlow;

final class BillingObserver implements Observer {

    private final SyncPanelViewHolder viewHolder;

    BillingObserver(SyncPanelViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    @Override
    public void onChanged(Object o) {
        viewHolder.onBillingChanged((PurchaseFlow) o);
    }
}
