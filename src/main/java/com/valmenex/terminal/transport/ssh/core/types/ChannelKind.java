/*
 * Maps each kind of session channel to the type string that is handed to JSch when that channel is
 * opened.
 */
package com.valmenex.terminal.transport.ssh.core.types;

/**
 * Kind of channel a session opens, with the channel type name JSch expects.
 */
public enum ChannelKind {
    Exec("exec"),
    Shell("shell"),
    Sftp("sftp");

    private final String channelType;

    ChannelKind(String channelType) {
        this.channelType = channelType;
    }

    public String getChannelType() {
        return channelType;
    }
}
