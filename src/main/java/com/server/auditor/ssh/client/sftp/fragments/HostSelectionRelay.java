/*
 * Adapts the host chooser's callback. The chosen Host goes to the controller's connectHost
 * together with the captured file fragment, so each relay ties one picker result to that fragment.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;
import com.server.auditor.ssh.client.models.Host;

final class HostSelectionRelay implements HostChooserFragment.HostListener {
    private final SftpFragment.ConnectionController operations;
    private final SftpFileFragment owner;

    HostSelectionRelay(SftpFragment.ConnectionController operations, SftpFileFragment owner) {
        this.operations = operations;
        this.owner = owner;
    }

    @Override
    public void onHostSelected(Host host) {
        operations.connectHost(owner, host);
    }
}
