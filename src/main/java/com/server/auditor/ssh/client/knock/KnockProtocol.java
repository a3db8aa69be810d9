/*
 * Names the three kinds of step that a port knocking sequence is built from.
 */
package com.server.auditor.ssh.client.knock;

/**
 * Kinds of knock steps, in the order the editor's type spinner lists them.
 */
public enum KnockProtocol {
    TCP,
    UDP,
    Pause
}
