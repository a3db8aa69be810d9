/*
 * Provides a process-wide ErrorHandler, with a default one that writes actions to Timber and
 * prints throwables.
 */
package com.valmenex.terminal.util.log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import timber.log.Timber;

public class ExceptionLogger {

    private static ExceptionLogger instance;
    private ErrorHandler handler;

    // Set while the default handler is in use, so that it may be replaced
    private static boolean usingDefault = false;

    private ExceptionLogger() {
        handler = new ErrorHandler() {
            @Override
            public void handleAction(String action, String message) {
                Timber.v("Exception");
                Timber.e("Action = %s; Label = %s;", action, message);
            }

            @Override
            public void handleThrowable(Throwable throwable) {
                ThrowableExtension.printStackTrace(throwable);
            }

            // The label is ignored, and the throwable is only printed.
            @Override
            public void handleLabeledThrowable(Throwable throwable, String label) {
                ThrowableExtension.printStackTrace(throwable);
            }
        };
        usingDefault = true;
    }

    private ExceptionLogger(ErrorHandler handler) {
        this.handler = handler;
        usingDefault = false;
    }

    /**
     * Until initialize has stored an instance, every call builds a fresh default logger that is
     * not stored, and each such build sets usingDefault.
     */
    public static ExceptionLogger getInstance() {
        if (instance != null) {
            return instance;
        } else {
            return new ExceptionLogger();
        }
    }

    /**
     * Stores the given handler when none is stored or usingDefault is set. Storing clears
     * usingDefault, so the first initialize wins and later calls return the existing instance
     * unchanged.
     */
    public static ExceptionLogger initialize(ErrorHandler handler) {
        if (instance == null || usingDefault) {
            instance = new ExceptionLogger(handler);
        }
        return instance;
    }

    public ErrorHandler getHandler() {
        return handler;
    }
}
