/*
 * Gson model of one dictionary entry, read only through its getters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.autocomplete;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the bundled completion dictionary (res/raw/default_dictionary.json).
 */
public class DictionaryItem {

    @SerializedName("command")
    private String command;

    /**
     * 0 when an entry has no rating.
     */
    @SerializedName("rating")
    private int rating;

    public String getCommand() {
        return command;
    }

    public int getRating() {
        return rating;
    }
}
