/*
 * Builds a TCP step, with the port stored as the step's value.
 */
package com.server.auditor.ssh.client.knock;

/**
 * A TCP knock: a connect attempt to the port.
 */
public class TcpForward extends PortForward {

    public TcpForward(int port) {
        super(KnockProtocol.TCP, port);
    }
}
