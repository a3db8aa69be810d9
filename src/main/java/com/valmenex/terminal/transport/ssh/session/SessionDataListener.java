/*
 * Callbacks through which SshSession hands decoded shell output, and read or write failures, to
 * its user.
 */
package com.valmenex.terminal.transport.ssh.session;

/**
 * Receives what a shell channel prints, decoded to characters, on the channel's reader thread.
 */
public interface SessionDataListener {

    /**
     * Only the first len chars of buffer are valid. The same array is reused for the next read, so
     * anything that must be kept has to be copied.
     */
    void onData(char[] buffer, int len);

    void onError(Exception e);

    /**
     * Reading or writing the channel's streams failed.
     */
    void onStreamError(Exception e);
}
