/*
 * Answer model that Gson fills from the single field "is_available".
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of api/v3/username/check/: whether the username (an e-mail address) is free.
 */
public class CheckUserName {

    /**
     * Stays false when the answer lacks the field.
     */
    @SerializedName("is_available")
    private boolean available;

    public boolean isAvailable() {
        return available;
    }
}
