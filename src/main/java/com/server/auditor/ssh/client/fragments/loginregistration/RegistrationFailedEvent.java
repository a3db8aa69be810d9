/*
 * Immutable carrier: the login is set once and read back with getLogin by whoever handles the
 * event.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

/**
 * Posted when the e-mail given at registration already has an account, so the login screen opens
 * with it.
 */
public class RegistrationFailedEvent {

    private final String login;

    public RegistrationFailedEvent(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }
}
