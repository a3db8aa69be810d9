package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;

/**
 * Floating menu action that opens the editor for a new snippet.
 */
final class NewSnippetClickListener implements BaseHostsFragment.ClickCallback {
	private final SnippetListFragment fragment;

	NewSnippetClickListener(SnippetListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick() {
		fragment.openNewSnippet();
	}
}
