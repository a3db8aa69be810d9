/*
 * Gives pickers a host's header text as its label, the same text the hosts list sorts and searches
 * by.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import com.server.auditor.ssh.client.models.Host;

/**
 * Labels a host by its alias, or by its address when it has none.
 */
public class HostLabelFormatter implements HostTextFormatter<Host> {
    @Override
    public String format(Host host) {
        return host.getHeaderText();
    }
}
