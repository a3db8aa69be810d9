/*
 * Gson fills these fields from downloaded pages, and the constructor builds items for upload.
 * There are no setters, so an item never changes after it is built.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

/**
 * The connection history of one host: its server id, how often it was connected and the dates
 * ("yyyy-MM-dd HH:mm:ss", UTC) of the last interaction and the last connection.
 */
public class HistoryItem {

    /**
     * The host's server id. It is a primitive long, so an answer without "host" reads as 0.
     */
    @SerializedName("host")
    private long host;

    @SerializedName("use_counter")
    private int useCounter;

    @SerializedName("interaction_date")
    private String interactionDate;

    @SerializedName("recent_connection_date")
    private String recentConnectionDate;

    /**
     * Both dates are taken as already formatted strings, and nothing here checks or converts them.
     */
    public HistoryItem(long host, int useCounter, String interactionDate, String recentConnectionDate) {
        this.host = host;
        this.useCounter = useCounter;
        this.interactionDate = interactionDate;
        this.recentConnectionDate = recentConnectionDate;
    }

    public long getHost() {
        return host;
    }

    public int getUseCounter() {
        return useCounter;
    }

    public String getInteractionDate() {
        return interactionDate;
    }

    public String getRecentConnectionDate() {
        return recentConnectionDate;
    }
}
