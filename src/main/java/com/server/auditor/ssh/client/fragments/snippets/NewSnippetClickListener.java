/*
 * Click action for the snippet button in the floating menu that asks the snippet list fragment to
 * open an empty snippet editor.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.fragments.identities.IdentityListFragment2;

final class NewSnippetClickListener implements IdentityListFragment2.ClickAction {
	private final SnippetListFragment fragment;

	NewSnippetClickListener(SnippetListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick() {
		fragment.openNewSnippet();
	}
}
