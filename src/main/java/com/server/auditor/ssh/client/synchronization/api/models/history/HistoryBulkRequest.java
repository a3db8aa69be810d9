package com.server.auditor.ssh.client.synchronization.api.models.history;

/**
 * The body of the POST to api/v3/terminal/history/bulk/. No first-commit code reads or sets its fields.
 */
public class HistoryBulkRequest {
}
