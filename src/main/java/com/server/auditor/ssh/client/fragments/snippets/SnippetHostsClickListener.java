/*
 * Click listener for the default targets button. It makes SnippetHostsFragment build and return
 * the selected host links.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class SnippetHostsClickListener implements View.OnClickListener {
	private final SnippetHostsFragment fragment;
	
	SnippetHostsClickListener(SnippetHostsFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View view) {
		fragment.onSaveClick(view);
	}
}
