/*
 * Wraps a background transport as a Background-type session. Transport state changes reach
 * listener2, which turns connect, failure and disconnect into the base connector's notifications,
 * and onError raises the same error notification. The connector's own connect and disconnect hooks
 * do nothing here.
 */
package com.valmenex.terminal.session;

import com.valmenex.terminal.connection.base.AbstractConnector;
import com.valmenex.terminal.session.core.type.SessionType;
import com.valmenex.terminal.transport.core.base.BackgroundTransport;
import com.valmenex.terminal.transport.core.base.BaseSessionTransport;

public class BackgroundSession extends AbstractConnector<BackgroundTransport> {
    public BackgroundSession(BackgroundTransport transport) {
        super(SessionType.Background, transport);
        this.transport = transport;
        // listener2 is a field initializer, which Java runs after the super call and before this
        // constructor body, so the listener passed here is already built.
        this.transport.setOnSessionTransportStateChanged(listener2);
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onError(Exception e) {
        this.notifyError(e);
    }

    @Override
    protected void onTransportDisconnected() {

    }

    private BaseSessionTransport.StateListener listener2 = new BaseSessionTransport.StateListener() {
        @Override
        public void onConnected() {
            BackgroundSession.this.notifyConnected();
        }

        @Override
        public void onFail(Exception e) {
            BackgroundSession.this.notifyError(e);
        }

        @Override
        public void onDisconnected() {
            BackgroundSession.this.notifyDisconnected();
        }
    };

    public BackgroundTransport getTransport() {
        return this.transport;
    }
}
