package com.server.auditor.ssh.client.billing;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

/**
 * Starts as false so observers see "not purchased" until a purchase completes.
 */
public class BillingStateViewModel extends ViewModel {

    private MutableLiveData<Boolean> purchaseState = new MutableLiveData<>();

    public BillingStateViewModel() {
        purchaseState.setValue(false);
    }

    public MutableLiveData<Boolean> getPurchaseState() {
        return purchaseState;
    }
}
