package com.server.auditor.ssh.client.synchronization.api.models.user;

/**
 * The body of the POSTs to api/v3/2fa/enable/ and api/v3/2fa/disable/. No first-commit code reads or sets its fields.
 */
public class AuthyToken {
}
