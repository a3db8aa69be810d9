/*
 * Gives pickers a host's readable hostname, the text the hosts list copies to the clipboard from
 * its action mode.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import com.server.auditor.ssh.client.models.Host;

/**
 * Labels a host as "user@address", the address alone when no username is set.
 */
public class HostPickerAdapterFactory implements HostTextFormatter<Host> {
    @Override
    public String format(Host host) {
        return host.getReadableHostname();
    }
}
