package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.widget.RecyclerView;

/**
 * Adapts ViewHolderListener to PortKnockingFragment: when a drag starts, the row's view holder is
 * passed to the fragment's startRuleDrag.
 */
final class SnippetViewHolderListener implements ViewHolderListener {
	private final PortKnockingFragment callbacks;
	
	SnippetViewHolderListener(PortKnockingFragment callbacks) {
		this.callbacks = callbacks;
	}
	
	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		callbacks.startRuleDrag(viewHolder);
	}
}
