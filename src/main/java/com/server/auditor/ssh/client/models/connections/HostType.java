/*
 * Remote is the default for a Host; the local-settings constructors choose local.
 */
package com.server.auditor.ssh.client.models.connections;

/** Whether a connection goes to a remote machine or to this device's own shell. */
public enum HostType {
    remote, local
}
