package com.server.auditor.ssh.client.synchronization.api.models.history;

/**
 * One page of api/v3/terminal/history/ (limit and offset are query parameters). No first-commit code reads or sets its fields.
 */
public class HistoryPageResponse {
}
