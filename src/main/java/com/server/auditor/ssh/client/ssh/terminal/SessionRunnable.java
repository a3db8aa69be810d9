/*
 * Runnable that hands the session given at construction to handleSession when it runs, so the
 * session can be processed later.
 */
package com.server.auditor.ssh.client.ssh.terminal;

final class SessionRunnable implements Runnable {
    private final TerminalActivity.CompletionCallbacks activity;
    private final TerminalSession session;

    SessionRunnable(TerminalActivity.CompletionCallbacks activity, TerminalSession se) {
        this.activity = activity;
        this.session = se;
    }

    @Override
    public void run() {
        activity.handleSession(session);
    }
}
