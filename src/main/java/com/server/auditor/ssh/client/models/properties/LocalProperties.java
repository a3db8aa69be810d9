/*
 * Connection settings for a terminal on the device's own shell. It has no port and no group to
 * inherit from, and the shell binary is chosen by checking which of two paths exists.
 */
package com.server.auditor.ssh.client.models.properties;

import java.io.File;

/**
 * Settings of a terminal on the device's own shell: charset, colours, font and startup snippet.
 */
public class LocalProperties extends ConnectionProperties {

    /**
     * A local shell listens on no port, so the default is 0.
     */
    @Override
    protected int getDefaultPort() {
        return 0;
    }

    @Override
    public LocalProperties getGroupConfig(long groupId) {
        return null;
    }

    /** The device's shell: Android's, or this machine's /bin/sh elsewhere (under Robolectric). */
    public String getLocalPath() {
        return new File("/system/bin/sh").exists() ? "/system/bin/sh" : "/bin/sh";
    }

    /** A local terminal is always shown once it starts. */
    public boolean isNeedShowTerminal() {
        return true;
    }
}
