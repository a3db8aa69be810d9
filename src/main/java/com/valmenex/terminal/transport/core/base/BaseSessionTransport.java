/*
 * Holds the state shared by session transports: the fixed session type, the connect parameters and
 * an optional state listener. Subclasses implement connect, disconnect and isConnected, and call
 * the protected notify methods to report connection changes to that listener.
 */
package com.valmenex.terminal.transport.core.base;

import com.valmenex.terminal.connection.base.ConnectParams;
import com.valmenex.terminal.session.core.type.SessionType;

public abstract class BaseSessionTransport
{
    protected ConnectParams     mSessionDataCounterCallback;
    protected StateListener     mOnSessionTransportStateChanged;
    private   SessionType       mSessionType;

    protected BaseSessionTransport(SessionType sessionType)
    {
        super();
        mSessionType = sessionType;
    }

    public abstract void connect() throws Exception;

    /**
     * Stores the parameters before delegating, so the abstract connect() can read them from the
     * field; any exception from connect() propagates to the caller.
     */
    public void connect(ConnectParams sessionDataCounterCallback) throws Exception
    {
        mSessionDataCounterCallback = sessionDataCounterCallback;
        connect();
    }

    public abstract void disconnect() throws Exception;

    public abstract TransportLogger getLogger();

    public SessionType getSessionType()
    {
        return mSessionType;
    }

    public abstract boolean isConnected();

    /**
     * Each notify method does nothing while no StateListener has been set.
     */
    protected void notifyOnConnected()
    {
        if (mOnSessionTransportStateChanged != null)
        {
            mOnSessionTransportStateChanged.onConnected();
        }
    }

    protected void notifyOnDisconnected()
    {
        if (mOnSessionTransportStateChanged != null)
        {
            mOnSessionTransportStateChanged.onDisconnected();
        }
    }

    protected void notifyOnFail(Exception e)
    {
        if (mOnSessionTransportStateChanged != null)
        {
            mOnSessionTransportStateChanged.onFail(e);
        }
    }

    public interface StateListener
    {
        void onConnected();

        void onDisconnected();

        void onFail(Exception e);
    }
}
