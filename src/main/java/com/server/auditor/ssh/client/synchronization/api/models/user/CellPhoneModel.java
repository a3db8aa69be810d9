package com.server.auditor.ssh.client.synchronization.api.models.user;

/**
 * The body of the POST to api/v3/2fa/register/. No first-commit code reads or sets its fields.
 */
public class CellPhoneModel {
}
