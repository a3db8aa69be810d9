/*
 * Forwards each purchase-flow value delivered to this observer to the purchase dialog, which
 * stores it as its billing manager and shows the price.
 */
package com.server.auditor.ssh.client.billing;

import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;

final class BillingObserver implements Observer<PurchaseFlow> {

    private final PurchaseDialogFragment fragment;

    BillingObserver(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(@Nullable PurchaseFlow oldValue) {
        fragment.onBillingChanged(oldValue);
    }
}
