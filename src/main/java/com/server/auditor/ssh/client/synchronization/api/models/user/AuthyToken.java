/*
 * A write-only body: the code given to the constructor is sent under "authy_token" and is never
 * read back.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The body of the POSTs to api/v3/2fa/enable/ and api/v3/2fa/disable/: the two-factor code.
 */
public class AuthyToken {

    @SerializedName("authy_token")
    private String authyToken;

    public AuthyToken(String authyToken) {
        this.authyToken = authyToken;
    }
}
