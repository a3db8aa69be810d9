/*
 * The two constructors build the two sends. The first sends the username alone and leaves
 * authyToken null. The second sends the same username plus the code.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The body of api/v3/username/change/; the two-factor code is added on the retry after a 487.
 */
public class ChangeUsernameModel {

    @SerializedName("username")
    private String username;

    @SerializedName("authy_token")
    private String authyToken;

    public ChangeUsernameModel(String username) {
        this.username = username;
    }

    public ChangeUsernameModel(String username, String authyToken) {
        this.username = username;
        this.authyToken = authyToken;
    }
}
