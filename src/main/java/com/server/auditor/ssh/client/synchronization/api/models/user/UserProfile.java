/*
 * A read-only answer filled by Gson. Both flags are primitive booleans, so they read false when
 * the answer leaves them out.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of api/v3/account/profile/: the account's username (its e-mail address) and whether
 * that address has been confirmed.
 */
public class UserProfile {

    @SerializedName("username")
    private String username;

    @SerializedName("email_verified")
    private boolean emailVerified;

    /**
     * Whether the account has two-factor turned on.
     */
    @SerializedName("two_factor_enabled")
    private boolean twoFactorEnabled;

    public String getUsername() {
        return username;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isTwoFactorEnabled() {
        return twoFactorEnabled;
    }
}
