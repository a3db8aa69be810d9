/*
 * Hands clicks on the yearly subscription button to the purchase dialog, which records analytics
 * and starts the subscribe flow when billing is ready.
 */
package com.server.auditor.ssh.client.billing;

import android.view.View;

final class YearlyClickListener implements View.OnClickListener {
    private final PurchaseDialogFragment fragment;

    YearlyClickListener(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onPurchaseClicked(v);
    }
}
