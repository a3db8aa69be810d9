/*
 * Static entry point with no instances; open passes the activity straight to
 * PurchaseFlow.startPurchase.
 */
package com.server.auditor.ssh.client.billing;

import android.support.v7.app.AppCompatActivity;

/**
 * Opens the purchase screen from the settings.
 */
public final class BillingHelper {

    private BillingHelper() {
    }

    public static void open(AppCompatActivity activity) {
        PurchaseFlow.startPurchase(activity);
    }
}
