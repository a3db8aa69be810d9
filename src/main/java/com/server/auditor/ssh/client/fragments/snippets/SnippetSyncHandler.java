package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.app.AppComponent;

/**
 * Told by the snippets list which row to open in its editor, by local id: a snippet
 * (onSnippetSaved) or a port knocking sequence (onSnippetDeleted).
 */
public abstract class SnippetSyncHandler {
	public abstract void onSnippetSaved(long id);
	public abstract void onSnippetDeleted(long id);
	
	/**
	 * Runs a full sync instead of syncing only the affected snippet.
	 */
	public void sync() {
		AppComponent.getInstance().getSyncServiceHelper().startFullSync();
	}
}
