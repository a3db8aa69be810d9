/*
 * Coordinates the subscription purchase from UI clicks and events down to a BillingService
 * obtained from BillingServiceFactory. When billing is usable and the service already holds an
 * owned token and product id that the user may restore, the purchase is completed: logged-in users
 * send it to the subscription API, logged-out users store it and go to registration. Otherwise the
 * flow checks the network and asks the service to buy the subscription; if billing is unusable,
 * the subscription web page opens instead. addUpdateListener and removeUpdateListener put this
 * object on the EventBus, which is how Amazon token events and not-restored errors reach it.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.AbExperiment;

import org.greenrobot.eventbus.Subscribe;

public class PurchaseFlow {

    private Activity activity;
    private BillingService service;

    public PurchaseFlow(Activity activity) {
        service = BillingServiceFactory.create(activity);
        this.activity = activity;
    }

    public static void startPurchase(AppCompatActivity activity) {
        // Only logged-out users in experiment group A go to onboarding; everyone else gets the
        // purchase dialog, added without a back-stack entry.
        if (AbExperiment.isInAbExperiment() && AbExperiment.isGroupA() && !SessionManager.getInstance().isLoggedIn()) {
            OnboardingActivity.start(activity, 2);
        } else {
            PurchaseDialogFragment purchaseDialogFragment = new PurchaseDialogFragment();
            purchaseDialogFragment.setSource("Purchase Flow");
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(purchaseDialogFragment, "dialog_purchase");
            transaction.commit();
        }
    }

    private void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Every caller has already checked that the token and SKU are non-empty before reaching here.
     */
    private void completePurchase(String purchaseToken, String skuDetails) {
        if (SessionManager.getInstance().isLoggedIn()) {
            AppComponent.getInstance().getSubscriptionApi().updateSubscription(activity, purchaseToken, skuDetails);
        } else {
            // Logged-out path: the activity-scoped view model is flipped to purchased, then the
            // token and SKU are kept for the registration started below.
            if (activity instanceof FragmentActivity) {

                BillingStateViewModel billingStateViewModel = ViewModelProviders.of((FragmentActivity)
                        activity).get(BillingStateViewModel.class);
                billingStateViewModel.getPurchaseState().setValue(true);
            }
            SharedPreferences sharedPreferences = AppComponent.getInstance().getSharedPreferences();
            sharedPreferences.edit().putString("sa_pro_purchase_tooken",
                    purchaseToken).putString("sa_pro_subscription_sku", skuDetails).apply();
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            loginIntent.setAction("sa_action_registration");
            activity.startActivity(loginIntent);
        }
    }

    /**
     * True only when Play billing exists on the device and the processor is initialized with
     * subscription-update support; onSubscribeClick uses it to choose between in-app purchase and
     * the web page.
     */
    private boolean getPrice() {
        return (service.isPlayServicesAvailable() && service.isSubscriptionReady());
    }

    private void isInitialized() {
        // The login part reduces to "logged out, or allowed to restore". Example: logged in,
        // canRestoreSubscription false, token present; the first branch fails and, since the token
        // is not empty, the second fails too, so nothing happens.
        if ((service.isInitialized()) && ((!SessionManager.getInstance().isLoggedIn()) ||
                (SessionManager.getInstance().isLoggedIn() && SessionManager.getInstance().canRestoreSubscription()))
                && !TextUtils.isEmpty(service.getPurchaseToken()) &&
                !TextUtils.isEmpty(service.getProductId())) {
            completePurchase(service.getPurchaseToken(), service.getProductId());
        } else if (service.isInitialized() && TextUtils.isEmpty(service.getPurchaseToken())) {
            // Reached only with an initialized service and no owned token; the chain goes through
            // isSubscriptionReady and isPlayServicesAvailable to a network check and then
            // purchaseSubscription.
            isSubscriptionReady();
        }
    }

    private void isSubscriptionReady() {
        isPlayServicesAvailable();
    }

    private void isPlayServicesAvailable() {
        if (isNetworkAvailable()) {
            service.purchaseSubscription();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // When offline, the toast is shown and false is returned, so no purchase is started.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            showToast(activity.getString(R.string.toast_internet_available));
            return false;
        }
    }

    public void onSubscribeClick() {
        if (getPrice()) {
            // Same restore test as isInitialized, which then re-checks initialization before
            // completing; a logged-in user who cannot restore goes straight to a new purchase even
            // when a token is owned.
            if (((!SessionManager.getInstance().isLoggedIn()) || (SessionManager.getInstance().isLoggedIn()
                    && SessionManager.getInstance().canRestoreSubscription()))
                    && !TextUtils.isEmpty(service.getPurchaseToken()) &&
                    !TextUtils.isEmpty(service.getProductId())) {
                isInitialized();
            } else {
                isSubscriptionReady();
            }
        } else {
            // Opens the subscription page in a browser when in-app billing can't be used.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.termius.com/subscription"));
            activity.startActivity(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The service's boolean result is dropped here.
        service.onActivityResult(requestCode, resultCode, data);
    }

    public void addUpdateListener(SubscriptionListener subscriptionListener) {
        EventBus.getInstance().register(subscriptionListener);
        // This instance is registered too, so its @Subscribe methods receive
        // SubscriptionNotRestoredEvent and AmazonTokenEvent; each add should be paired with
        // removeUpdateListener.
        EventBus.getInstance().register(this);
    }

    public void setListener(BillingCallback billingCallback) {
        service.setListener(billingCallback);
    }

    public String getPurchaseToken2() {
        return service.getPurchaseToken();
    }

    public void removeUpdateListener(SubscriptionListener subscriptionListener) {
        EventBus.getInstance().unregister(subscriptionListener);
        EventBus.getInstance().unregister(this);
    }

    public String purchaseSubscription() {
        // Returns the service's price text, which the Play service reports as "" when the listing
        // is unavailable.
        return service.getPrice();
    }

    public void loadOwnedPurchases() {
        service.loadOwnedPurchases();
    }

    public boolean isServiceInitialized() {
        return service != null && service.isInitialized();
    }

    @Subscribe
    public void onSubscriptionNotUpdated(SubscriptionNotRestoredEvent e) {
        Toast.makeText(activity, R.string.error_restore_subscription, Toast.LENGTH_LONG).show();
    }

    public interface SubscriptionListener {

        @Subscribe
        void onSubscriptionUpdated(SubscriptionRestoredEvent subscriptionRestoredEvent);

    }

    /**
     * Synchronized so overlapping calls, such as repeated Amazon token events, do not run the
     * completion check at the same time; it completes only when a token and product id exist, the
     * restore rule holds and billing is usable.
     */
    public synchronized void getProductId() {
        String purchaseToken = service.getPurchaseToken();
        String productId = service.getProductId();
        if (!TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(productId) &&
                (!SessionManager.getInstance().isLoggedIn() || (SessionManager.getInstance().isLoggedIn() &&
                        SessionManager.getInstance().canRestoreSubscription()))
                        && getPrice()) {
            isInitialized();
        }
    }

    @Subscribe
    public void onAmazonTokenUpdate(AmazonPurchaseListener.AmazonTokenEvent amazonTokenEvent) {
        // The receipt id only gates the call; the token and product id are then read from the
        // service, not from the event.
        if (!TextUtils.isEmpty(amazonTokenEvent.getReceiptId3())){
            getProductId();
        }
    }

}
