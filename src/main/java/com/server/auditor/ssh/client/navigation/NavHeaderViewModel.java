/*
 * Three observable values live in one ViewModel, so screens and dialogs that get it from the same
 * activity see the same data, and the data outlives rotation. Each getter hands out the
 * MutableLiveData itself, so any holder may both observe and set it.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.server.auditor.ssh.client.billing.PurchaseFlow;

/**
 * State of the navigation header shared by the main screen and its dialogs: the screen's purchase
 * flow (null until its billing backend is ready), the promo banner shown and a counter bumped on
 * each change of the selected section.
 */
public class NavHeaderViewModel extends ViewModel {

    private final MutableLiveData<PurchaseFlow> purchaseFlow = new MutableLiveData<>();
    private final MutableLiveData<Integer> promoIndex = new MutableLiveData<>();
    private final MutableLiveData<Integer> selectedItem = new MutableLiveData<>();

    public MutableLiveData<PurchaseFlow> getPurchaseFlow() {
        return purchaseFlow;
    }

    public MutableLiveData<Integer> getPromoIndex() {
        return promoIndex;
    }

    public MutableLiveData<Integer> getSelectedItem() {
        return selectedItem;
    }
}
