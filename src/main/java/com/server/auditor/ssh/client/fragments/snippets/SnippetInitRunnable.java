package com.server.auditor.ssh.client.fragments.snippets;

/**
 * Runnable that calls refreshRules on the given PortKnockingFragment each time it runs.
 */
final class SnippetInitRunnable implements Runnable {
	private final PortKnockingFragment callbacks;
	
	SnippetInitRunnable(PortKnockingFragment callbacks) {
		this.callbacks = callbacks;
	}
	
	@Override
	public void run() {
		callbacks.refreshRules();
	}
}
