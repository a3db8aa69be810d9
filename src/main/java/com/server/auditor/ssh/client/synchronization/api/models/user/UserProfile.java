package com.server.auditor.ssh.client.synchronization.api.models.user;

/**
 * The answer of api/v3/account/profile/. No first-commit code reads or sets its fields.
 */
public class UserProfile {
}
