/*
 * Maps the two compression choices to zlib levels: 0 for none and 6 for zlib's default trade-off.
 */
package com.valmenex.terminal.transport.ssh.auth.options;

/**
 * zlib compression of an SSH session.
 */
public enum CompressionLevel {
    Disabled(0),
    Default(6);

    private final int level;

    CompressionLevel(int level) {
        this.level = level;
    }

    /**
     * The zlib level JSch takes, 0 for none.
     */
    public static int toLevel(CompressionLevel compressionLevel) {
        // A null argument throws NullPointerException.
        return compressionLevel.level;
    }
}
