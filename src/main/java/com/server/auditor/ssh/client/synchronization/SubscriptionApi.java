/*
 * Builds a RestoreSubscription from the purchase token, the SKU and the app's package name, and
 * posts it through SyncServiceHelper. The result is then handled on the main thread. On success
 * the user's subscription info is fetched again before SubscriptionRestoredEvent is posted;
 * otherwise the server's error body goes into SubscriptionNotRestoredEvent.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.EventBus;

import retrofit2.Response;

/**
 * Hands a store purchase to the account. When the server accepts it, the subscription is read
 * again and SubscriptionRestoredEvent posted; otherwise SubscriptionNotRestoredEvent.
 */
public class SubscriptionApi {

    private final SyncServiceHelper syncServiceHelper;
    /**
     * Bound to the main looper, so both events reach the bus on the main thread whatever thread
     * runs the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SubscriptionApi(SyncServiceHelper syncServiceHelper) {
        this.syncServiceHelper = syncServiceHelper;
    }

    public void updateSubscription(Activity activity, String purchaseToken, String sku) {
        // Without an API key nothing is sent and no event is posted, so listeners hear nothing at
        // all.
        if (AppSettings.getInstance().getApiKey() == null) {
            return;
        }
        RestoreSubscription purchase = new RestoreSubscription(purchaseToken, sku, activity.getPackageName());
        syncServiceHelper.execute("action_update_subscription", RetrofitHelper.getRestInterfacev3(), true,
                (api, result) -> {
                    Response<Void> response = SyncServiceHelper.send(api.postSubscription(purchase), result);
                    // The error body is read from the result bundle here, after the send, and the
                    // posted block keeps it.
                    String error = result.getString("bundle_error_body");
                    mainHandler.post(() -> {
                        if (response.isSuccessful()) {
                            syncServiceHelper.getUserSubscriptionInfo();
                            EventBus.getInstance().post(new SubscriptionRestoredEvent());
                        } else {
                            EventBus.getInstance().post(new SubscriptionNotRestoredEvent(error));
                        }
                    });
                    // The HTTP status code is handed back to execute as the result of the action.
                    return response.code();
                });
    }
}
