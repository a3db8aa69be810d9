/*
 * A write-only body holding the credentials, set once by the constructor. Unlike the registration
 * body, it carries no purchase or promo fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The body of the POST to api/v3/trial/signup/: registers an account that starts with a trial.
 */
public class UserTrial {

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    public UserTrial(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
