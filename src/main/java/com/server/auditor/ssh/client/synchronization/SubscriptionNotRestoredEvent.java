/*
 * An immutable event carrying the failure text, which SubscriptionApi takes from the server's
 * error body.
 */
package com.server.auditor.ssh.client.synchronization;

/**
 * Posted on the app event bus when restoring the subscription failed; the message says why.
 */
public class SubscriptionNotRestoredEvent {

    private final String message;

    public SubscriptionNotRestoredEvent(String message) {
        this.message = message;
    }
}
