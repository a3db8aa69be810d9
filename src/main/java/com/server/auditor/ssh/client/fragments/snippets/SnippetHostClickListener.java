/*
 * Click listener that hands its stored IdentityListFragment2.ClickAction and the clicked view to
 * SnippetListFragment.handleMenuButtonClick.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

import com.server.auditor.ssh.client.fragments.identities.IdentityListFragment2;

final class SnippetHostClickListener implements View.OnClickListener {
	private final IdentityListFragment2.ClickAction item;
	private final SnippetListFragment presenter;
	
	SnippetHostClickListener(SnippetListFragment presenter, IdentityListFragment2.ClickAction item) {
		this.presenter = presenter;
		this.item = item;
	}
	
	@Override
	public void onClick(View view) {
		presenter.handleMenuButtonClick(item, view);
	}
}
