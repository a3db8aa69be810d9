/*
 * Passes a host picked in the host chooser to ChainingHostsEditFragment as its pending host; the
 * fragment adds it to the chain the next time it builds its view.
 */
package com.server.auditor.ssh.client.fragments.chaining;

import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;
import com.server.auditor.ssh.client.models.Host;

final class HostPickerListenerAdapter implements HostChooserFragment.HostListener {

    private final ChainingHostsEditFragment fragment;

    HostPickerListenerAdapter(ChainingHostsEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onHostSelected(Host host) {
        fragment.setPendingHost(host);
    }
}
