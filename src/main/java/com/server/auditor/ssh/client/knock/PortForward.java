/*
 * Immutable base of the runnable knock steps. Each subclass fixes the protocol, so a step's kind
 * follows from its class, and the protocol decides what the value means.
 */
package com.server.auditor.ssh.client.knock;

/**
 * One step that Knocker runs: its protocol and value (a port, or a pause in milliseconds).
 */
public abstract class PortForward {

    private final KnockProtocol protocol;
    private final int value;

    /**
     * Package-private, so new step kinds can only be defined inside this package.
     */
    PortForward(KnockProtocol protocol, int value) {
        this.protocol = protocol;
        this.value = value;
    }

    public KnockProtocol getProtocol() {
        return protocol;
    }

    public int getValue() {
        return value;
    }
}
