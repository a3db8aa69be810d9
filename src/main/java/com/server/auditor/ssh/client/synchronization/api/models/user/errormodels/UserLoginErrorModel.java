/*
 * Gson fills the flags and the messages; an absent flag reads as false. A caller checks
 * isAuthyCodeRequired to ask for a code, isAuthyCode and getAuthyError to show why a code failed,
 * and isAuthBlocked for a blocked account.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The error body of a failed login. With status 487 it tells whether a two-factor code is needed
 * or why the code sent was refused; otherwise whether logins are blocked for the account.
 */
public class UserLoginErrorModel {

    @SerializedName("authy_code_required")
    private boolean authyCodeRequired;

    @SerializedName("authy_token")
    private List<String> authyTokenErrors;

    /**
     * A primitive, so an error body without "auth_blocked" reads as not blocked.
     */
    @SerializedName("auth_blocked")
    private boolean authBlocked;

    public boolean isAuthyCodeRequired() {
        return authyCodeRequired;
    }

    /**
     * True when the server refused the two-factor code that was sent.
     */
    public boolean isAuthyCode() {
        return authyTokenErrors != null && !authyTokenErrors.isEmpty();
    }

    public String getAuthyError() {
        // Returns the first message only, or null when no code was refused.
        return isAuthyCode() ? authyTokenErrors.get(0) : null;
    }

    public boolean isAuthBlocked() {
        return authBlocked;
    }
}
