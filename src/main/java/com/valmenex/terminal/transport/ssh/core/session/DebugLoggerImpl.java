/*
 * Bridges JSch's Logger to TransportLogger, which supplies the logging itself.
 */
package com.valmenex.terminal.transport.ssh.core.session;

import com.jcraft.jsch.Logger;
import com.valmenex.terminal.transport.core.base.TransportLogger;

/**
 * Keeps JSch's log messages of a session in the transport log.
 */
class DebugLoggerImpl extends TransportLogger implements Logger {

    /**
     * Enabled for every level, so JSch passes every message, debug included, on to log.
     */
    @Override
    public boolean isEnabled(int level) {
        return true;
    }
}
