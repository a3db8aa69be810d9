/*
 * Holds one mutable step of a knock sequence while it is being edited, and turns it into the short
 * text token that a stored sequence is made of.
 */
package com.server.auditor.ssh.client.knock;

/**
 * One editable step of a knock sequence: a port, or for a pause its length in milliseconds.
 */
public class KnockRule {

    private int port;
    private KnockProtocol protocol;

    public KnockRule(int port, KnockProtocol protocol) {
        this.port = port;
        this.protocol = protocol;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public KnockProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(KnockProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * The stored form read back by the editor and the launcher: "7000:TCP", "8000:UDP", "500:P".
     */
    @Override
    public String toString() {
        // Only Pause is abbreviated. The other kinds are written by their enum name, so renaming a
        // constant changes the stored text.
        return port + ":" + (protocol == KnockProtocol.Pause ? "P" : protocol.name());
    }
}
