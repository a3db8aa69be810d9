package com.server.auditor.ssh.client.synchronization.api.models.changepassword;

/**
 * The body of the POST to api/v3/user/password/. No first-commit code reads or sets its fields.
 */
public class ChangePasswordModel {
}
