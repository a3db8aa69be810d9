/*
 * Wraps the list so Gson writes it under "objects". The reference is stored as given, so changes
 * made to the list before sending reach the body.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The body of the POST to api/v3/terminal/history/bulk/: the history of the hosts connected on
 * this device.
 */
public class HistoryBulkRequest {

    @SerializedName("objects")
    private List<HistoryItem> history;

    public HistoryBulkRequest(List<HistoryItem> history) {
        this.history = history;
    }
}
