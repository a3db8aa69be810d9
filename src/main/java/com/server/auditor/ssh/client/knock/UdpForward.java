/*
 * Builds a UDP step, with the port stored as the step's value.
 */
package com.server.auditor.ssh.client.knock;

/**
 * A UDP knock: one datagram sent to the port.
 */
public class UdpForward extends PortForward {

    public UdpForward(int port) {
        super(KnockProtocol.UDP, port);
    }
}
