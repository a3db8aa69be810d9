/*
 * Forwards each click on the default hosts row to SnippetEditFragment, which opens the host
 * picker.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.view.View;

final class SnippetEditClickListener implements View.OnClickListener {
	private final SnippetEditFragment fragment;
	
	SnippetEditClickListener(SnippetEditFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View view) {
		fragment.onHostsPickerClick(view);
	}
}
