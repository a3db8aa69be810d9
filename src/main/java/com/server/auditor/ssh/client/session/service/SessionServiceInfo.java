/*
 * Holds the history id and the snippet's result id for one session. getExitStatus returns that
 * result id, or -1 until setSessionId has been called with a non-null value.
 */
package com.server.auditor.ssh.client.session.service;

/**
 * What the session manager keeps beside one session: its history id and the id its startup
 * snippet returned (Integer.MIN_VALUE when that was not a number).
 */
public class SessionServiceInfo {

    private int historyId;
    private Integer sessionId;

    public void setHistoryId(int historyId) {
        this.historyId = historyId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    /** The exit status the snippet reported (its returned id), -1 while none came back. */
    public int getExitStatus() {
        return sessionId == null ? -1 : sessionId;
    }
}
