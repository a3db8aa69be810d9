package com.server.auditor.ssh.client.billing;

import android.content.Intent;

/**
 * Common contract for store-specific billing backends used by PurchaseFlow.
 */
public interface BillingService {

    void setListener(BillingCallback billingCallback);

    /**
     * Returns true when the backend consumed the activity result.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void purchaseSubscription();

    void loadOwnedPurchases();

    String getPurchaseToken();

    String getProductId();

    String getPrice();

    boolean isInitialized();

    boolean isSubscriptionReady();

    boolean isPlayServicesAvailable();
}
