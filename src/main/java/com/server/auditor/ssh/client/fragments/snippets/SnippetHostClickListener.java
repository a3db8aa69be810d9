package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;

/**
 * Forwards a click on a host menu button to the list fragment, keeping the click action chosen at
 * construction.
 */
final class SnippetHostClickListener implements View.OnClickListener {
	private final BaseHostsFragment.ClickCallback item;
	private final SnippetListFragment presenter;
	
	SnippetHostClickListener(SnippetListFragment presenter, BaseHostsFragment.ClickCallback item) {
		this.presenter = presenter;
		this.item = item;
	}
	
	@Override
	public void onClick(View view) {
		presenter.handleMenuButtonClick(item, view);
	}
}
