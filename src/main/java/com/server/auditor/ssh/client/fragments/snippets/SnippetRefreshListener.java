package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Stateless swipe-to-refresh listener shared through one static instance. Every pull calls
 * SnippetListFragment.triggerFullSync, so it holds no fragment reference.
 */
final class SnippetRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	
	static final SwipeRefreshLayout.OnRefreshListener instance = new SnippetRefreshListener();
	
	private SnippetRefreshListener() {
		// singleton behaviour
	}
	
	@Override
	public void onRefresh() {
		SnippetListFragment.triggerFullSync();
	}
}
