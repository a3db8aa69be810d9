package com.server.auditor.ssh.client.models.properties;

/**
 * Settings of a terminal on the device's own shell: charset, colours, font and startup snippet.
 */
public class LocalProperties extends ConnectionProperties {

    @Override
    protected int getDefaultPort() {
        return 0;
    }

    @Override
    protected LocalProperties getGroupConfig(long groupId) {
        return null;
    }

    /** A local terminal is always shown once it starts. */
    public boolean isNeedShowTerminal() {
        return true;
    }
}
