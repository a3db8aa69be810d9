/*
 * The result of Host.getType, chosen by which protocol settings a host has.
 */
package com.server.auditor.ssh.client.models.connections;

/** The protocols a connection can be opened with. */
public enum ConnectionType {
    none, ssh, telnet, both_ssh_telnet, local
}
