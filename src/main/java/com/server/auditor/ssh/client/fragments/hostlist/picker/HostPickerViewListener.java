package com.server.auditor.ssh.client.fragments.hostlist.picker;

import com.server.auditor.ssh.client.models.Host;

/**
 * Passes chooser picks to the view's package-private onHostSelected.
 */
final class HostPickerViewListener implements HostChooserFragment.HostListener {
    private final HostPickerView owner;

    HostPickerViewListener(HostPickerView owner) {
        this.owner = owner;
    }

    @Override
    public void onHostSelected(Host host) {
        owner.onHostSelected(host);
    }
}
