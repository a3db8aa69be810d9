/*
 * Adds terminal concerns to the base session transport: a fixed transport type, the terminal
 * emulation type (VT100 until changed) and the last accepted window size. Subclasses push output
 * through notifyOnData and lifecycle events through the other notify methods, which go to a
 * TerminalTransportListener rather than the base StateListener. Size and emulation changes pass
 * through the subclass hooks resizeImpl and onTerminalSessionTypeUpdate before the stored values
 * change.
 */
package com.valmenex.terminal.transport.core.base;

import com.valmenex.terminal.session.core.type.SessionType;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TerminalSessionType;
import com.valmenex.terminal.transport.core.types.TransportType;
import com.valmenex.terminal.transport.core.listener.callback.TerminalTransportListener;
import com.valmenex.terminal.util.log.ExceptionLogger;

import java.util.List;

public abstract class TerminalTransport extends BaseSessionTransport
{
    private final TransportType mTransportType;
    private TerminalSessionType mTerminalSessionType;
    private TerminalTransportListener mOnTransportStateChangedListener;
    /**
     * Width and height start at 0 and change only through resize.
     */
    private int mWidth;
    private int mHeight;

    protected TerminalTransport(TransportType transportType)
    {
        super(SessionType.Terminal);
        mTerminalSessionType = TerminalSessionType.VT100;
        mTransportType = transportType;
    }

    public final int getHeight()
    {
        return mHeight;
    }

    public abstract List<String> getHistoryCommands();

    public abstract OsType getOSType();

    public final TerminalSessionType getTerminalSessionType()
    {
        return mTerminalSessionType;
    }

    public final TransportType getTransportType()
    {
        return mTransportType;
    }

    public final int getWidth()
    {
        return mWidth;
    }

    /**
     * The overridden notifiers route events to mOnTransportStateChangedListener, so a
     * StateListener held by the base class is not called for these events.
     */
    @Override
    protected void notifyOnConnected()
    {
        if(mOnTransportStateChangedListener != null)
        {
            mOnTransportStateChangedListener.onConnected();
        }
    }

    protected void notifyOnData(char[] buffer, int length)
    {
        if(mOnTransportStateChangedListener != null)
        {
            mOnTransportStateChangedListener.onData(buffer, length);
        }
    }

    @Override
    protected void notifyOnDisconnected()
    {
        if(mOnTransportStateChangedListener != null)
        {
            mOnTransportStateChangedListener.onDisconnected();
        }
    }

    /**
     * Every failure is handed to the ExceptionLogger handler first, even when no listener is set.
     */
    @Override
    protected void notifyOnFail(Exception exception)
    {
        // Process error reporting or logging it here
        ExceptionLogger.getInstance().getHandler().handleThrowable(exception);

        if(mOnTransportStateChangedListener != null)
        {
            mOnTransportStateChangedListener.onFail(exception);
        }
    }

    protected void notifyOnMetadata()
    {
        if(mOnTransportStateChangedListener != null)
        {
            mOnTransportStateChangedListener.onMetadata();
        }
    }

    protected void notifyOnPause()
    {
        if(mOnTransportStateChangedListener != null)
        {
            mOnTransportStateChangedListener.onPause();
        }
    }

    protected void notifyOnResume()
    {
        if(mOnTransportStateChangedListener != null)
        {
            mOnTransportStateChangedListener.onResume();
        }
    }

    protected abstract void onTerminalSessionTypeUpdate(TerminalSessionType sessionType);

    /**
     * Stores the new size only if resizeImpl accepts it; NoOpTransport, for example, returns
     * false, so its getWidth and getHeight stay 0 whatever is requested.
     */
    public final void resize(int height, int width, int pixelWidth, int pixelHeight)
    {
        if(resizeImpl(height, width, pixelWidth, pixelHeight))
        {
            mWidth = width;
            mHeight = height;
        }

    }

    protected abstract boolean resizeImpl(int height, int width, int pixelWidth, int pixelHeight);

    public final void setOnTransportStateChangedListener(TerminalTransportListener listener)
    {
        mOnTransportStateChangedListener = listener;
    }

    /**
     * The hook runs before the field is updated, so inside it getTerminalSessionType still returns
     * the previous type; if the hook throws, the stored type is left unchanged.
     */
    public final void setTerminalSessionType(TerminalSessionType sessionType)
    {
        onTerminalSessionTypeUpdate(sessionType);
        mTerminalSessionType = sessionType;
    }

    public abstract void write(byte[] bytes);
}
