/*
 * Forwards each change of an observed LiveData to UserProfileFragment.onBillingStateChanged,
 * casting the untyped value to PurchaseFlow; a value of any other type throws ClassCastException.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.Observer;

import com.server.auditor.ssh.client.billing.PurchaseFlow;

final class BillingStateObserver implements Observer {
    private final UserProfileFragment fragment;
    BillingStateObserver(UserProfileFragment userProfileFragment) {
        fragment = userProfileFragment;
    }

    @Override
    public final void onChanged(Object obj) {
        fragment.onBillingStateChanged((PurchaseFlow) obj);
    }
}
