/*
 * Static JNI bindings for pseudo-terminal processes. createSubprocess yields the master descriptor
 * and the process id. The descriptor then goes to setPtyWindowSize and close, and the id to
 * waitFor and hangupProcessGroup.
 */
package com.valmenex.terminal.transport.local.shell;

import java.io.FileDescriptor;

/**
 * Runs a program on a new pseudo-terminal; the native side is src/main/c/ptyhelper.c
 * (libptyhelper).
 */
public final class PtyProcessHelper {

    static {
        // Runs when the class is first used, so the library is loaded before any native call.
        System.loadLibrary("ptyhelper");
    }

    private PtyProcessHelper() {
    }

    /**
     * Starts the program on a new pseudo-terminal and returns the terminal's master side, or null
     * when it cannot be made; the child's process id is put in processId[0].
     */
    public static native FileDescriptor createSubprocess(String path, String[] argv, String[] envp, int[] processId);

    /** Waits for the process to end; its exit status, or minus the signal that ended it. */
    public static native int waitFor(int processId);

    /**
     * Sets both the cell size and the pixel size.
     */
    public static native void setPtyWindowSize(FileDescriptor fd, int rows, int columns, int pixelWidth, int pixelHeight);

    /** Sends a hang-up to the process group the process leads. */
    public static native void hangupProcessGroup(int processId);

    public static native void close(FileDescriptor fd);
}
