/*
 * Represents a pause step, storing its length in the slot where knock steps keep their port.
 */
package com.server.auditor.ssh.client.knock;

/**
 * The "P" step of a stored sequence: a pause of the given milliseconds between knocks.
 */
public class PingForward extends PortForward {

    public PingForward(int millis) {
        super(KnockProtocol.Pause, millis);
    }
}
