/*
 * Keeps an in-memory list of level-tagged messages, forwards each new entry to an optional
 * listener and to DebugLogger, and can join the messages into one text.
 */
package com.valmenex.terminal.transport.core.base;

import android.util.Pair;

import debug.log.DebugLogger;

import java.util.concurrent.CopyOnWriteArrayList;

public class TransportLogger
{
    protected LogListener logListener;
    protected CopyOnWriteArrayList<Pair<Integer, String>> entries = new CopyOnWriteArrayList<>();

    public interface LogListener
    {
        void onLogEntry(Pair<Integer, String> logEntry);
    }

    /**
     * Levels are dropped and each message ends with a newline, so entries "a" and "b" give
     * "a\nb\n".
     */
    public String getLogText()
    {
        StringBuilder builder = new StringBuilder();
        for (Pair<Integer, String> entry : entries)
        {
            builder.append(entry.second).append("\n");
        }
        return builder.toString();
    }

    public void setLogListener(LogListener logListener)
    {
        this.logListener = logListener;
    }

    public void info(String message)
    {
        log(0, message);
    }

    /**
     * The listener sees the entry before it is stored, so getLogText called from onLogEntry does
     * not yet include it.
     */
    public void log(int level, String message)
    {
        Pair<Integer, String> entry = new Pair<>(level, message);

        if (logListener != null)
            logListener.onLogEntry(entry);

        entries.add(entry);
        DebugLogger.debug("Level: %d; Message: %s", level, message);
    }
}
