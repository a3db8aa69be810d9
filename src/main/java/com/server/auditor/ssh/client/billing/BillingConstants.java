/*
 * Holder of constants only, with a private constructor; AmazonBillingService sells its own SKU
 * rather than this one.
 */
package com.server.auditor.ssh.client.billing;

/**
 * Store product ids of the subscription.
 */
public final class BillingConstants {

    /** The subscription sold when no other product was chosen. */
    public static final String DEFAULT_SKU = "premium_monthly";

    private BillingConstants() {
    }
}
