/*
 * The constructor sets only the credentials. pushToken and authyToken stay null until their
 * setters are called, and those calls must come before the body is serialised to have any effect.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The body of the api/v3/login/ request. The same model is sent again with the two-factor token
 * added when the server asks for one.
 */
public class UserLoginModel {

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("push_token")
    private String pushToken;

    @SerializedName("authy_token")
    private String authyToken;

    public UserLoginModel(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Optional; it must be set before sending for the push token to go along with the login.
     */
    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setAuthyToken(String authyToken) {
        this.authyToken = authyToken;
    }
}
