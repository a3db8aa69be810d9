/*
 * Relays a host picked in the chooser fragment to HostPickerController.onHostPicked, so the
 * controller can close the chooser first.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import com.server.auditor.ssh.client.models.Host;

final class ControllerHostListener implements HostChooserFragment.HostListener {
    private final HostPickerController owner;

    ControllerHostListener(HostPickerController owner) {
        this.owner = owner;
    }

    @Override
    public void onHostSelected(Host host) {
        owner.onHostPicked(host);
    }
}
