package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;

/**
 * Floating menu action that opens the editor for a new port knocking entry.
 */
final class NewPortKnockClickListener implements BaseHostsFragment.ClickCallback {
	private final SnippetListFragment fragment;

	NewPortKnockClickListener(SnippetListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick() {
		fragment.openNewPortKnock();
	}
}
