/*
 * Receives Amazon in-app purchasing callbacks and turns them into stored state: product prices,
 * the subscription receipt id and SKU, and the Amazon user id all go into default shared
 * preferences. A successful subscription purchase opens the thank-you screen. An already-purchased
 * answer stores the receipt id that this same instance captured earlier, then opens the login
 * screen in registration mode. Purchase-update results post an AmazonTokenEvent on the shared
 * EventBus so registered subscribers such as PurchaseFlow can react. The receiptId and sku fields
 * are shared between callbacks, so their values depend on which responses arrived before.
 */
package com.server.auditor.ssh.client.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.updater.ThanksForSubscribing;
import com.server.auditor.ssh.client.utils.EventBus;

import java.util.Map;

public class AmazonPurchaseListener implements PurchasingListener {

    private Context context;
    private SharedPreferences preferences;

    /**
     * Last subscription SKU seen by onPurchaseResponse or onPurchaseUpdatesResponse; stays null
     * until one of them reports a subscription.
     */
    private String sku;
    /**
     * Last subscription receipt id from a purchase or purchase-updates response; getReceiptId2
     * hands it to the ALREADY_PURCHASED path.
     */
    private String receiptId;

    public AmazonPurchaseListener(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getReceiptId2() {
        return receiptId;
    }

    /**
     * Event payload posted to the EventBus when purchase updates contain an uncanceled
     * subscription; it carries only the receipt id.
     */
    public class AmazonTokenEvent {

        private String receiptId;

        public AmazonTokenEvent(String receiptId) {
            this.receiptId = receiptId;
        }

        public String getReceiptId3() {
            return receiptId;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {

        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final Map<String, Product> products = response.getProductData();
                SharedPreferences.Editor editor = preferences.edit();
                for(String key : products.keySet()){
                    Product product = products.get(key);
                    // Each price is stored under a key built from its SKU, so SKU "abc" gives
                    // "key_price_for_abc"; a failed response leaves earlier prices untouched.
                    editor.putString("key_price_for_" + key, product.getPrice());
                }
                editor.apply();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {

        final PurchaseResponse.RequestStatus status = response.getRequestStatus();

        // Statuses without a case fall out of this switch with no effect.
        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = response.getReceipt();
                final ProductType productType = receipt.getProductType();
                switch (productType) {
                    case SUBSCRIPTION:
                        receiptId = response.getReceipt().getReceiptId();
                        // The field is set here and a local of the same name with the same value
                        // is declared next; the preference write below uses the local.
                        sku = response.getReceipt().getSku();
                        String sku = response.getReceipt().getSku();
                        preferences.edit().putString("sa_pro_purchase_tooken", receiptId).apply();
                        preferences.edit().putString("sa_pro_subscription_sku", sku).apply();
                        ThanksForSubscribing.start(context);
                        break;
                    default:
                        // Non-subscription receipts return without storing anything or showing a
                        // screen.
                        return;
                }
                break;
            case ALREADY_PURCHASED:
                // Reuses the receipt id left by an earlier purchase or purchase-updates response
                // on this instance; if none arrived, null is written.
                receiptId = getReceiptId2();
                preferences.edit().putString("sa_pro_purchase_tooken", receiptId).apply();
                preferences.edit().putString("sa_pro_subscription_sku", "termius_annual_29.9").apply();
                final Intent loginActivity = new Intent(context, LoginActivity.class);
                loginActivity.setAction("sa_action_registration");
                context.startActivity(loginActivity);
                break;
            case NOT_SUPPORTED:
                return;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:

                for (final Receipt receipt : response.getReceipts()) {
                    switch (receipt.getProductType()) {
                        case SUBSCRIPTION:
                            // A receipt with a cancel date does not update the fields or post an
                            // event, but the method still returns below.
                            if(receipt.getCancelDate() == null) {
                                receiptId = receipt.getReceiptId();
                                sku = receipt.getSku();
                                EventBus.getInstance().post(new AmazonTokenEvent(receiptId));
                            }
                            // The method returns at the first subscription receipt, so later
                            // receipts are not examined and the next page is requested only when
                            // this page held no subscription receipt.
                            return;
                        default:
                            continue;
                    }
                }
                if (response.hasMore()) {
                    // Passing false asks for updates since the previous call instead of a full
                    // reset, which continues the paging.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
            case FAILED:
                break;
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final UserData userData = response.getUserData();
                String amazoUserId = userData.getUserId();
                preferences.edit().putString("current_amazon_user_id", amazoUserId).apply();
                break;
            // A failed or unsupported request keeps any previously stored user id.
            case FAILED:
            case NOT_SUPPORTED:
                break;
        }
    }
}
