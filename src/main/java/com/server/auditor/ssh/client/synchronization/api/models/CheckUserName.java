package com.server.auditor.ssh.client.synchronization.api.models;

/**
 * The answer of api/v3/username/check/. No first-commit code reads or sets its fields.
 */
public class CheckUserName {
}
