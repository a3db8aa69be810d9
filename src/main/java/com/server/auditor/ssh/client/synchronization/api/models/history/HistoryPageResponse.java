/*
 * Gson fills both fields. count is the total over all pages, so a caller can keep raising the
 * offset until it has read count items.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of api/v3/terminal/history/ (limit and offset are query parameters): the number of
 * items in all and the items of this page.
 */
public class HistoryPageResponse {

    @SerializedName("count")
    private int count;

    @SerializedName("objects")
    private List<HistoryItem> objects;

    public int getCount() {
        return count;
    }

    /**
     * Null when the page had no "objects" key, because Gson leaves absent fields unset.
     */
    public List<HistoryItem> getObjects() {
        return objects;
    }
}
