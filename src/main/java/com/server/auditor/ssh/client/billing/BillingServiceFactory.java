package com.server.auditor.ssh.client.billing;

import android.app.Activity;

/**
 * Makes the billing backend of a purchase flow: Google Play's.
 */
final class BillingServiceFactory {

    private BillingServiceFactory() {
    }

    static BillingService create(Activity activity) {
        return new PlayBillingService(activity);
    }
}
