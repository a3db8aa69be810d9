package com.server.auditor.ssh.client.synchronization.api.models.user;

/**
 * The answer of the GET of api/v3/subscription/. No first-commit code reads or sets its fields.
 */
public class UserSubscription {
}
