/*
 * Constructing the backend registers its listener with PurchasingService and at once requests
 * product data for the single SKU and purchase updates. The answers arrive later through the
 * listener. The price is read from the default preferences under a key built from the SKU. The
 * backend counts as ready once a price is stored, and the purchase token is the listener's receipt
 * id. onActivityResult always returns false, which leaves results to other handlers.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingService;

import java.util.Collections;

/**
 * Amazon Appstore billing backend on the Amazon in-app purchasing SDK; the SDK's answers go to an
 * AmazonPurchaseListener, which keeps the price and the receipt.
 */
public class AmazonBillingService implements BillingService {

    /**
     * The single product this backend buys and asks the price of; getProductId also returns it.
     */
    private static final String SKU = "termius_annual_29.9";

    private final AmazonPurchaseListener purchaseListener;
    private final SharedPreferences preferences;

    AmazonBillingService(Activity activity) {
        purchaseListener = new AmazonPurchaseListener(activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        PurchasingService.registerListener(activity, purchaseListener);
        // The request is asynchronous: product data reaches purchaseListener, not this call.
        PurchasingService.getProductData(Collections.singleton(SKU));
        // With reset set to false, the SDK reports only the changes since the previous request
        // rather than the whole history.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void setListener(BillingCallback billingCallback) {
        // The SDK keeps no connection to wait for, so the backend is ready at once.
        billingCallback.onInitialized();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void purchaseSubscription() {
        PurchasingService.purchase(SKU);
    }

    @Override
    public void loadOwnedPurchases() {
        // Called when the screen goes; the SDK holds nothing to release.
    }

    @Override
    public String getPurchaseToken() {
        return purchaseListener.getReceiptId2();
    }

    @Override
    public String getProductId() {
        return SKU;
    }

    /**
     * The price the store answered for the subscription, empty until it has.
     */
    @Override
    public String getPrice() {
        // With this SKU the key is "key_price_for_termius_annual_29.9"; the empty default keeps
        // isSubscriptionReady false until a price is stored.
        return preferences.getString("key_price_for_" + SKU, "");
    }

    /**
     * The listener is registered with the SDK when the backend is made.
     */
    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public boolean isSubscriptionReady() {
        return !TextUtils.isEmpty(getPrice());
    }

    /**
     * The backend is made only when the Amazon Appstore installed the app.
     */
    @Override
    public boolean isPlayServicesAvailable() {
        return true;
    }
}
