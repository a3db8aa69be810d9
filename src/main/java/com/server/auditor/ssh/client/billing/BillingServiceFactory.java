/*
 * Picks the backend according to the package that installed the app, as reported by the package
 * manager.
 */
package com.server.auditor.ssh.client.billing;

import android.app.Activity;

/**
 * Makes the billing backend of a purchase flow: Amazon's when the Amazon Appstore installed the
 * app, else Google Play's.
 */
final class BillingServiceFactory {

    private BillingServiceFactory() {
    }

    static BillingService create(Activity activity) {
        // The installer can be null, for example for an app installed outside a store; calling
        // equals on the literal handles null and falls through to Google Play.
        String installer = activity.getPackageManager().getInstallerPackageName(activity.getPackageName());
        if ("com.amazon.venezia".equals(installer)) {
            return new AmazonBillingService(activity);
        }
        return new PlayBillingService(activity);
    }
}
