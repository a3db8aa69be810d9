/*
 * Static pass-through to Timber: debug, info and error each hand the format string and its
 * arguments to the matching Timber priority, and log sends a throwable at error priority.
 */
package debug.log;

import timber.log.Timber;

/**
 * Debug log of the app and the terminal library; messages are format strings with arguments.
 */
public final class DebugLogger {

    private DebugLogger() {
    }

    public static void debug(String format, Object... args) {
        Timber.d(format, args);
    }

    public static void info(String format, Object... args) {
        Timber.i(format, args);
    }

    public static void error(String format, Object... args) {
        Timber.e(format, args);
    }

    public static void log(Throwable throwable) {
        Timber.e(throwable);
    }
}
