/*
 * Wraps a single connection so it can be passed where a found or parsed address is expected; it
 * holds nothing else and never changes.
 */
package com.server.auditor.ssh.client.fragments.hostlist2;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * A host found or parsed where an address is asked for, as the connection it stands for.
 */
public class ParsedUriData {

    private final Connection connection;

    public ParsedUriData(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
