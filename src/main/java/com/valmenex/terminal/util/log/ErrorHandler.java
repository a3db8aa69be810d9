/*
 * Three reporting hooks: a named action with a message, a bare throwable, and a throwable with a
 * label.
 */
package com.valmenex.terminal.util.log;

/**
 * Where the terminal library reports errors and notable events; the app may install its own
 * through ExceptionLogger.initialize.
 */
public interface ErrorHandler {

    void handleAction(String action, String message);

    void handleThrowable(Throwable throwable);

    void handleLabeledThrowable(Throwable throwable, String label);
}
