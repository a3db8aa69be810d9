/*
 * Every field comes from Gson. The dates stay strings for callers to parse, and both flags read
 * false when the answer omits them.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of the GET of api/v3/subscription/: the end of the account's paid subscription or
 * running trial (null without one), the server's time, when it was last changed (ISO, UTC), and
 * whether it is a trial and will not renew.
 */
public class UserSubscription {

    @SerializedName("valid_until")
    private String validUntil;

    /**
     * The server's clock at the time of the answer. It lets a caller judge validUntil without
     * relying on the device's own clock.
     */
    @SerializedName("now")
    private String now;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("is_trial")
    private boolean trial;

    @SerializedName("is_cancelled")
    private boolean cancelled;

    public String getValidUntil() {
        return validUntil;
    }

    public String getNow() {
        return now;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public boolean isTrial() {
        return trial;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
