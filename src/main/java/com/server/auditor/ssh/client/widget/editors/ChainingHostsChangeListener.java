/*
 * Forwards each ChainingHost reported through the ChainingHostsEditFragment listener straight to
 * the owning ChainingHostsEditorLayout via assignChainingHost. It holds only a final reference to
 * that layout and keeps no state of its own.
 */
package com.server.auditor.ssh.client.widget.editors;

import com.server.auditor.ssh.client.fragments.chaining.ChainingHostsEditFragment;
import com.server.auditor.ssh.client.models.ChainingHost;

final class ChainingHostsChangeListener implements ChainingHostsEditFragment.ChainingHostsListener {
    private final ChainingHostsEditorLayout chainingHostsLayout;

    ChainingHostsChangeListener(ChainingHostsEditorLayout chainingHostsLayout) {
        this.chainingHostsLayout = chainingHostsLayout;
    }

    @Override
    public void onChainingHostChanged(ChainingHost chainingHost) {
        chainingHostsLayout.assignChainingHost(chainingHost);
    }
}
