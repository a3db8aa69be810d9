/*
 * Describes one forwarding rule as plain getters. PortForwardingSession picks the forwarding
 * method by the exact type string and reads the addresses and ports to suit that type.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

/**
 * A port forwarding rule. Type "Local Rule" listens on boundAddress:localPort here and forwards to
 * host:remotePort from the server; "Remote Rule" listens on boundAddress:remotePort on the server
 * and forwards to host:localPort from here; "Dynamic Rule" is a SOCKS proxy on
 * boundAddress:localPort.
 */
public interface IPFRule {

    String getType();

    String getBoundAddress();

    int getLocalPort();

    String getHost();

    int getRemotePort();
}
