package com.google.devtools.build.android.desugar.runtime;

/**
 * Small replacement for the desugar runtime's ThrowableExtension, which no registry serves. On
 * Java 8 and later the throwable can print its own stack trace, suppressed ones included.
 */
public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
