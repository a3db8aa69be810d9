/*
 * Telnet connection settings: only the default port differs from the parent, and group settings
 * come from TelnetHostPreparer.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.utils.hosts.TelnetHostPreparer;

public class TelnetProperties extends ConnectionProperties {

    @Override
    protected int getDefaultPort() {
        return 23;
    }

    @Override
    public TelnetProperties getGroupConfig(long groupId) {
        return TelnetHostPreparer.getGroupConfig(groupId);
    }
}
