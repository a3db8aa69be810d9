/*
 * Stands in as a terminal transport that performs no I/O: connecting, disconnecting, writing and
 * session type changes return at once, it always reports itself disconnected with an empty
 * history, and it reports Android as its OS.
 */
package com.valmenex.terminal.transport.core;

import com.valmenex.terminal.transport.core.base.TerminalTransport;
import com.valmenex.terminal.transport.core.base.TransportLogger;
import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.core.types.TerminalSessionType;
import com.valmenex.terminal.transport.core.types.TransportType;

import java.util.ArrayList;
import java.util.List;

public class NoOpTransport extends TerminalTransport
{
    public NoOpTransport(TransportType type)
    {
        super(type);
    }

    @Override
    public void connect() throws Exception
    {
        return;
    }

    @Override
    public void disconnect() throws Exception
    {
        return;
    }

    @Override
    public List<String> getHistoryCommands()
    {
        return new ArrayList<String>();
    }

    /**
     * Builds a fresh logger on each call, so entries logged through one returned instance are not
     * visible through the next.
     */
    @Override
    public com.valmenex.terminal.transport.core.base.TransportLogger getLogger()
    {
        return new TransportLogger();
    }

    @Override
    public OsType getOSType()
    {
        return OsType.Android;
    }

    @Override
    public boolean isConnected()
    {
        return false;
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalSessionType sessionType)
    {
        return;
    }

    /**
     * Returning false makes TerminalTransport.resize keep its stored width and height, which
     * therefore stay 0 here.
     */
    @Override
    protected boolean resizeImpl(int height, int width, int pixelWidth, int pixelHeight)
    {
        return false;
    }

    @Override
    public void write(byte[] bytes)
    {
        return;
    }
}
