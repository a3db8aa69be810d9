package com.server.auditor.ssh.client.session.events;

/**
 * Posted when a session opens or closes, so the lists of open connections refresh.
 */
public class ConnectionsChangedEvent {
}
