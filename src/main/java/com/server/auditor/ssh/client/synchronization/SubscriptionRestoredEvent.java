package com.server.auditor.ssh.client.synchronization;

/**
 * Posted on the app event bus when the account's subscription was restored.
 */
public class SubscriptionRestoredEvent {
}
