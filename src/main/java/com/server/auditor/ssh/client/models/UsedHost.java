/*
 * Extends Host with a connection time to represent one history entry. The group and backspace
 * setting are always null.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.valmenex.terminal.transport.core.types.OsType;

/**
 * A history entry: a host as it was connected to, with the time of that connection
 * ("yyyy-MM-dd HH:mm:ss" in UTC, as TimeUtils.formatTimestamp writes it).
 */
public class UsedHost extends Host {

    /**
     * Kept as the text it was given; nothing here parses it.
     */
    private final String createdAt;

    public UsedHost(long id, String alias, String host, OsType osModelType, SshProperties sshProperties,
                    TelnetProperties telnetProperties, String createdAt) {
        // Passes null for both group and backspace type, so a history entry belongs to no group
        // and getBackspaceType returns null.
        super(id, alias, host, null, osModelType, null, sshProperties, telnetProperties);
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
