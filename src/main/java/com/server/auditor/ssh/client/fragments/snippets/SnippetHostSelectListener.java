/*
 * Adapts HostChooserFragment's host-selection callback to PortKnockingFragment by passing each
 * chosen host straight to setHost.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.fragments.hostlist.picker.HostChooserFragment;
import com.server.auditor.ssh.client.models.Host;

final class SnippetHostSelectListener implements HostChooserFragment.HostListener {
	private final PortKnockingFragment callbacks;
	
	SnippetHostSelectListener(PortKnockingFragment callbacks) {
		this.callbacks = callbacks;
	}
	
	@Override
	public void onHostSelected(Host host) {
		callbacks.setHost(host);
	}
}
