/*
 * Runs an SSH session transport as an Exec-type session. listener3, registered on the transport in
 * the constructor, turns transport callbacks for connect, failure, disconnect and timeout into the
 * base connector's notifications. The OS type and command history come straight from the
 * transport.
 */
package com.valmenex.terminal.session;

import com.valmenex.terminal.connection.base.AbstractConnector;
import com.valmenex.terminal.session.core.type.SessionType;
import com.valmenex.terminal.transport.core.listener.callback.ExecTransportListener;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.ssh.SshSessionTransport;

import java.util.List;

public class ExecSession extends AbstractConnector<SshSessionTransport> {
    public ExecSession(SshSessionTransport session) {
        super(SessionType.Exec, session);
        transport = session;
        transport.setListener(listener3);
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onError(Exception e) {
        // Goes through listener3's failure callback rather than calling notifyError directly; both
        // routes end in one notifyError call.
        listener3.onFail(e);
    }

    @Override
    protected void onTransportDisconnected() {

    }

    public OsType getOsType() {
        return this.transport.getOSType();
    }

    public List<String> getHistoryCommands() {
        return this.transport.getHistoryCommands();
    }

    private ExecTransportListener listener3 = new ExecTransportListener() {
        @Override
        public void onConnected() {
            ExecSession.this.notifyConnected();
        }

        @Override
        public void onFail(Exception e) {
            ExecSession.this.notifyError(e);
        }

        @Override
        public void onDisconnected() {
            ExecSession.this.notifyDisconnected();
        }

        @Override
        public void onTimeout() {
            ExecSession.this.notifyTimeout();
        }
    };
}
