/*
 * Drives one session transport through connect and disconnect for a subclass. connect() starts a
 * background thread that opens the transport with connectParams and then calls onConnected or
 * onError, while subclasses report events through the notify methods, which pass them to an
 * optional ConnectionListener on the thread that called connect(). Connection state is read from
 * the transport itself.
 */
package com.valmenex.terminal.connection.base;

import android.os.Handler;

import com.valmenex.terminal.session.connection.events.listeners.ConnectionListener;
import com.valmenex.terminal.session.core.type.SessionType;
import com.valmenex.terminal.transport.core.base.BaseSessionTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.util.log.ExceptionLogger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Calendar;
import java.util.Date;

public abstract class AbstractConnector<T extends BaseSessionTransport> {

    protected ConnectParams connectParams;

    protected T transport;

    private Runnable connectTask;
    private Thread connectThread;

    private Date connectedAt;
    private Date disconnectedAt;
    private ConnectionListener listener;
    private SessionType sessionType;
    private Handler handler;

    /**
     * Rejects a null transport or one whose session type differs from type. The connect thread is
     * built once here, and a Java Thread can be started only once, so each connector can run its
     * connect task at most once.
     */
    protected AbstractConnector(SessionType type, T transport) {
        if (transport == null) throw new IllegalArgumentException("Transport may not be null!");
        if (transport.getSessionType() != type)
            throw new IllegalArgumentException("Type of transport is incompatible!");
        sessionType = type;
        this.transport = transport;
        connectTask = new ConnectTask();
        connectThread = new Thread(connectTask);
    }

    private Date currentTime() {
        return Calendar.getInstance().getTime();
    }

    protected abstract void onConnected();

    public final void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    protected abstract void onError(Exception e);

    protected abstract void onTransportDisconnected();

    /**
     * Each notify method posts to the handler made in connect(), so callbacks run on the thread
     * that called connect() rather than on the connect thread. The handler is null until connect()
     * runs, and the listener is read when the post runs.
     */
    protected void notifyError(final Exception e) {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onError(e);
            }
        });
    }

    /**
     * The Handler is created before the connected check, so it binds to the calling thread's
     * Looper even when false is returned, and that thread must have a Looper. Returning true means
     * the attempt was started, not that it succeeded.
     */
    public final boolean connect() {
        handler = new Handler();
        if (transport.isConnected()) {
            return false;
        }
        connectThread.start();
        return true;
    }

    /**
     * If transport.disconnect() throws, the hook and the disconnect time are skipped and the
     * exception reaches the caller.
     */
    public final void disconnect() throws Exception {
        if (transport != null) {
            transport.disconnect();
            onTransportDisconnected();
            disconnectedAt = currentTime();
        }
    }

    public final Date getConnectedAt() {
        return connectedAt;
    }

    public final Date getDisconnectedAt() {
        return disconnectedAt;
    }

    public final boolean isConnected() {
        return transport.isConnected();
    }

    public SessionType getSessionType() {
        return sessionType;
    }

    protected void notifyConnected() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onConnected();
            }
        });
    }

    protected void notifyDisconnected() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onDisconnected();
            }
        });
    }

    protected void notifyOutput() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onOutput();
            }
        });
    }

    protected void notifyInput() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onInput();
            }
        });
    }

    protected void notifyTimeout() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onTimeout();
            }
        });
    }

    public TransportLogger getLogger() {
        return transport.getLogger();
    }

    /**
     * connectedAt is stamped before transport.connect, so it records when the attempt began even
     * if it fails. Any exception goes to the shared error handler, is printed, then is handed to
     * onError.
     */
    private class ConnectTask implements Runnable {
        @Override
        public void run() {
            try {
                connectedAt = currentTime();
                transport.connect(connectParams);
                AbstractConnector.this.onConnected();
            } catch (Exception e) {
                ExceptionLogger.getInstance().getHandler().handleThrowable(e);
                ThrowableExtension.printStackTrace(e);
                AbstractConnector.this.onError(e);
            }
        }
    }
}
