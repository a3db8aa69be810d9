/*
 * Click action for the port knocking button in the floating menu that asks the snippet list
 * fragment to open an empty port knocking editor.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.fragments.identities.IdentityListFragment2;

final class NewPortKnockClickListener implements IdentityListFragment2.ClickAction {
	private final SnippetListFragment fragment;

	NewPortKnockClickListener(SnippetListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick() {
		fragment.openNewPortKnock();
	}
}
