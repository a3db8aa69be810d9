/*
 * Gson fills both strings, and nothing here parses them or gives them defaults. Callers must parse
 * them and handle null for accounts without a trial.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of api/v3/trial/: the start and end of the account's trial (ISO, UTC), both null
 * when it never had one.
 */
public class TrialStatus {

    @SerializedName("start")
    private String start;

    @SerializedName("end")
    private String end;

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
