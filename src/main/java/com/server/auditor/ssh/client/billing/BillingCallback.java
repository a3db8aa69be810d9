/*
 * The two events a backend raises; AmazonBillingService calls onInitialized directly from
 * setListener.
 */
package com.server.auditor.ssh.client.billing;

/**
 * Told by a billing backend when it is ready and when a purchase went through.
 */
public interface BillingCallback {

    void onInitialized();

    void onPurchaseCompleted();
}
