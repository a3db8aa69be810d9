/*
 * Relays each Boolean from the observed purchase state to the purchase dialog, which dismisses
 * itself only when the value is non-null and true.
 */
package com.server.auditor.ssh.client.billing;

import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;

final class DismissObserver implements Observer<Boolean> {
    private final PurchaseDialogFragment fragment;

    DismissObserver(PurchaseDialogFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onChanged(@Nullable Boolean oldValue) {
        fragment.onDismissChanged(oldValue);
    }
}
