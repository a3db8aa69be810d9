/*
 * Plain holder of everything the login prompt screen needs, filled field by field by whoever opens
 * the screen; only AuthDetails is fixed at construction.
 */
package com.server.auditor.ssh.client.session;

import android.os.ResultReceiver;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * What the login prompt screen shows: the connection, the prompt's text and who logs in.
 */
class DialogInfo {

    Connection connection;

    /**
     * The identity the connection logs in with, or null.
     */
    Identity credentials;

    /**
     * The jump host the prompt is about, or null when it is about the connection itself.
     */
    AuthDetails authDetails;

    /**
     * The prompt's text from the server or the SSH library.
     */
    String message;

    boolean logEnabled;

    boolean saveOptionsEnabled;

    /**
     * Told of the screen's events (9: the connection type choice was cancelled), or null.
     */
    ResultReceiver eventSender;

    /**
     * The host, user and key a prompt is about.
     */
    static class AuthDetails {

        /**
         * All three values are final and set only in the constructor, so one AuthDetails describes
         * one prompt target for its whole life.
         */
        private final String host;
        private final String username;
        private final String sshKeyLabel;

        AuthDetails(String host, String username, String sshKeyLabel) {
            this.host = host;
            this.username = username;
            this.sshKeyLabel = sshKeyLabel;
        }

        String getHost() {
            return host;
        }

        String getUsername() {
            return username;
        }

        String getSshKeyLabel() {
            return sshKeyLabel;
        }
    }
}
