/*
 * Formats a host as its host string from getHost.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import com.server.auditor.ssh.client.models.Host;

public class HostNameFormatter implements HostTextFormatter<Host> {
    @Override
    public String format(Host host) {
        return host.getHost();
    }
}
