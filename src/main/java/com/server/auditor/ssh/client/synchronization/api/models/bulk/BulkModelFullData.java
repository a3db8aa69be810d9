package com.server.auditor.ssh.client.synchronization.api.models.bulk;

/**
 * The answer of api/v3/terminal/bulk/ (POST, and GET with last_synced__gte). No first-commit code reads or sets its fields.
 */
public class BulkModelFullData {
}
