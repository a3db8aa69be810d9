/*
 * Fixes the session type to Background for subclasses and lets callers register the state
 * listener; the field the setter writes belongs to BaseSessionTransport.
 */
package com.valmenex.terminal.transport.core.base;

import com.valmenex.terminal.session.core.type.SessionType;

/**
 * Base for transports that work without a screen, such as port forwarding.
 */
public abstract class BackgroundTransport extends BaseSessionTransport
{
    protected BackgroundTransport()
    {
        super(SessionType.Background);
    }

    public final void setOnSessionTransportStateChanged(StateListener onSessionTransportStateChanged)
    {
        mOnSessionTransportStateChanged = onSessionTransportStateChanged;
    }
}
