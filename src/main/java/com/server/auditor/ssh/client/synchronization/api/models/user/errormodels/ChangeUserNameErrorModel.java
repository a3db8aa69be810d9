/*
 * Gson fills three fields from the error body. The methods turn them into what a caller branches
 * on: whether a code is asked for, the first reason the code was refused, and the username
 * messages joined into one string.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The error body of a refused username change: the two-factor state (status 487) or the messages
 * about the new username.
 */
public class ChangeUserNameErrorModel {

    @SerializedName("authy_code_required")
    private boolean authyCodeRequired;

    @SerializedName("authy_token")
    private List<String> authyTokenErrors;

    @SerializedName("username")
    private List<String> usernameErrors;

    public boolean isAuthyCodeRequired() {
        return authyCodeRequired;
    }

    /**
     * True when the server refused the two-factor code that was sent.
     */
    public boolean isAuthyCode() {
        return authyTokenErrors != null && !authyTokenErrors.isEmpty();
    }

    /**
     * Only the first of the server's messages about the code is returned; the result is null when
     * there were none.
     */
    public String getAuthyError() {
        return isAuthyCode() ? authyTokenErrors.get(0) : null;
    }

    /**
     * The server's messages about the username, one per line; null when it sent none.
     */
    public String getUsernameErrorMessage() {
        if (usernameErrors == null || usernameErrors.isEmpty()) {
            return null;
        }
        StringBuilder message = new StringBuilder();
        for (String error : usernameErrors) {
            // A newline goes before every message except the first. For example, ["taken", "too
            // short"] becomes "taken\ntoo short", with no trailing newline.
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append(error);
        }
        return message.toString();
    }
}
