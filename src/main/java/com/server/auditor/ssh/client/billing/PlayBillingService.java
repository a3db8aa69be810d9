/*
 * Implements BillingService on top of the anjlab BillingProcessor for Google Play subscriptions,
 * and also acts as that processor's callback handler. The processor is created in the constructor
 * with this object as handler; once it reports initialization, owned purchases are loaded and the
 * BillingCallback is notified. A completed purchase, or an already-owned error, writes the
 * purchase token and the fixed annual SKU to shared preferences. It then either registers the
 * subscription with the server or sends the user to login or registration. Token, product id and
 * price lookups read the processor's cached data and fall back to an empty string or the annual
 * SKU.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.updater.ThanksForSubscribing;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.utils.EventBus;

import debug.log.DebugLogger;

public class PlayBillingService implements BillingProcessor.IBillingHandler, BillingService {

    private BillingProcessor billingProcessor;
    private Activity activity;
    /**
     * Optional; each use is null-checked, so callbacks that arrive before setListener simply skip
     * notification.
     */
    private BillingCallback listener;

    PlayBillingService(Activity activity) {
        billingProcessor = new BillingProcessor(activity, "YOUR_PLAY_LICENSE_KEY", this);
        this.activity = activity;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        DebugLogger.debug("onPurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {
        // Billing response code 7: item already owned
        if (i == 7) {
            // Acts only when a cached owned subscription yields a non-empty token; otherwise the
            // error is ignored.
            String purchaseToken = getPurchaseToken();
            if (!TextUtils.isEmpty(purchaseToken)){
                if (listener != null) {
                    listener.onPurchaseCompleted();
                }
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                sharedPreferences.edit().putString("sa_pro_purchase_tooken",
                        purchaseToken).apply();
                sharedPreferences.edit().putString("sa_pro_subscription_sku",
                        "annual_29.9").apply();
                Intent loginIntent = new Intent(activity.getApplicationContext(), LoginActivity.class);
                loginIntent.setAction("sa_action_registration");
                // Posting the not-restored event lets a registered PurchaseFlow show its
                // restore-error toast before the login screen opens.
                EventBus.getInstance().post(new SubscriptionNotRestoredEvent("Error code "
                        + i));
                activity.startActivity(loginIntent);
            }
        }
    }

    @Override
    public void setListener(BillingCallback billingCallback) {
        listener = billingCallback;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        SharedPreferences sharedPreferences = AppComponent.getInstance().
                getSharedPreferences();
        // Both keys are written in one editor and one apply, while the error path applies two
        // separate edits.
        sharedPreferences.edit().putString("sa_pro_purchase_tooken", details.purchaseInfo.purchaseData.purchaseToken).putString("sa_pro_subscription_sku", "annual_29.9").apply();
        // Logged-in users send the token to the subscription API right away; logged-out users only
        // keep the stored token.
        if (SessionManager.getInstance().isLoggedIn()) {
            AppComponent.getInstance().getSubscriptionApi()
                    .updateSubscription(activity, details.purchaseInfo.purchaseData.purchaseToken, "annual_29.9");
        }
        if (activity instanceof FragmentActivity) {

            // The view model is scoped to the activity, so fragments of that activity observing
            // purchaseState see true; hosts that are not a FragmentActivity get no such update.
            BillingStateViewModel billingStateViewModel = ViewModelProviders.of((FragmentActivity)
                    activity).get(BillingStateViewModel.class);
            billingStateViewModel.getPurchaseState().setValue(true);
        }
        ThanksForSubscribing.start(activity);
        if (listener != null) {
            listener.onPurchaseCompleted();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when there is no processor or the result was not a billing result, so
        // callers can route the result elsewhere.
        return ((billingProcessor != null) && (billingProcessor.handleActivityResult(requestCode, resultCode, data)));
    }

    @Override
    public void onBillingInitialized() {
        // Owned purchases are reloaded before the listener is told, so its onInitialized handler
        // runs after the reload call has returned.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        if (listener != null) {
            listener.onInitialized();
        }
    }

    @Override
    public void purchaseSubscription() {
        if (billingProcessor.isInitialized()) {
            // Does nothing before initialization; the currently owned subscription ids are passed
            // as the ones being replaced by the annual SKU.
            billingProcessor.updateSubscription(activity, billingProcessor.listOwnedSubscriptions(),
                    "annual_29.9");
        }
    }

    @Override
    public void loadOwnedPurchases() {
        billingProcessor.release();
    }

    @Override
    public String getPurchaseToken() {
        // Returns the token of the first owned subscription whose details include purchase data;
        // with no owned subscriptions, or none carrying data, the result is "", which callers test
        // with TextUtils.isEmpty.
        for (String productId : billingProcessor.listOwnedSubscriptions()) {
            TransactionDetails details = billingProcessor.getSubscriptionTransactionDetails(productId);
            if (details != null && details.purchaseInfo != null &&
                    details.purchaseInfo.purchaseData != null) {
                return details.purchaseInfo.purchaseData.purchaseToken;
            }
        }
        return "";
    }

    @Override
    public String getProductId() {
        for (String productId : billingProcessor.listOwnedSubscriptions()) {
            TransactionDetails details = billingProcessor.getSubscriptionTransactionDetails(productId);
            if (details != null && details.purchaseInfo != null &&
                    details.purchaseInfo.purchaseData != null) {
                return details.purchaseInfo.purchaseData.productId;
            }
        }
        // Same scan as getPurchaseToken, but the fallback is the annual SKU, so callers never get
        // an empty product id from here.
        return "annual_29.9";
    }

    @Override
    public String getPrice() {
        // Price text comes from the store listing of the annual SKU; "" means the listing was not
        // available.
        SkuDetails skuDetails = billingProcessor.getSubscriptionListingDetails("annual_29.9");
        if (skuDetails != null) {
            return skuDetails.priceText;
        } else {
            return "";
        }
    }

    @Override
    public boolean isInitialized() {
        return PlayBillingService.this.billingProcessor.
                isInitialized();
    }

    @Override
    public boolean isSubscriptionReady() {
        // Readiness also requires that the Play service supports subscription updates, which
        // purchaseSubscription relies on.
        return PlayBillingService.this.billingProcessor.isInitialized() &&
                PlayBillingService.this.billingProcessor.isSubscriptionUpdateSupported();
    }

    @Override
    public boolean isPlayServicesAvailable() {
        return BillingProcessor.isIabServiceAvailable(this.activity);
    }

}
