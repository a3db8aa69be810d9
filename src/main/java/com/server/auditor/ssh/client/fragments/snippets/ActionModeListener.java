/*
 * Callbacks for when a host selection action mode starts and ends.
 */
package com.server.auditor.ssh.client.fragments.snippets;

public interface ActionModeListener {
	void onActionModeStart();
	void onActionModeEnd();
}
