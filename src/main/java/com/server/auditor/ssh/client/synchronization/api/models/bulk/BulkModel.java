package com.server.auditor.ssh.client.synchronization.api.models.bulk;

/**
 * The body of the POST to api/v3/terminal/bulk/. No first-commit code reads or sets its fields.
 */
public class BulkModel {
}
