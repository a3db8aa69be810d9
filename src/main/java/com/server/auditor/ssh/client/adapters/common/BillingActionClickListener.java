/*
 * Keeps the purchase flow it was built with and, on click, asks that flow to start a subscription
 * through the view holder's static helper.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

import com.server.auditor.ssh.client.billing.PurchaseFlow;

final class BillingActionClickListener implements View.OnClickListener {

    private final PurchaseFlow billingState;

    BillingActionClickListener(PurchaseFlow state) {
        this.billingState = state;
    }

    @Override
    public void onClick(View v) {
        SyncPanelViewHolder.performBillingAction(billingState, v);
    }
}
