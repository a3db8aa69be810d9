package com.valmenex.terminal.transport.ssh.portforwarding;

import com.valmenex.terminal.transport.ssh.core.session.SessionBase;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * SSH session that only carries one port forwarding rule while it is connected.
 */
public class PortForwardingSession extends SessionBase {

    private IPFRule rule;

    public PortForwardingSession(String host, int port, String username, String password,
                                 String publicKey, String passphrase, String privateKey,
                                 int serverAliveInterval, int serverAliveCountMax, int timeout) {
        super(host, port, username, password, publicKey, passphrase, privateKey, null, null,
              serverAliveInterval, serverAliveCountMax, timeout);
    }

    public void setRule(IPFRule rule) {
        this.rule = rule;
    }

    /**
     * A rule that cannot be set up (an unknown type, a port already in use) closes the session and
     * fails the connect.
     */
    @Override
    protected void connectSession(Session session) throws JSchException {
        try {
            switch (rule.getType()) {
                case "Local Rule":
                    session.setPortForwardingL(rule.getBoundAddress(), rule.getLocalPort(),
                                               rule.getHost(), rule.getRemotePort());
                    break;
                case "Remote Rule":
                    session.setPortForwardingR(rule.getBoundAddress(), rule.getRemotePort(),
                                               rule.getHost(), rule.getLocalPort());
                    break;
                default:
                    throw new JSchException("Unsupported port forwarding rule: " + rule.getType());
            }
        } catch (JSchException e) {
            session.disconnect();
            throw e;
        }
    }

    @Override
    protected void beforeDisconnect() {
    }

    @Override
    protected void afterDisconnect() {
    }
}
