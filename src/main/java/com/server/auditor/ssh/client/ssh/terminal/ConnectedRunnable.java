/*
 * Defers a call to handleCompletionGroup, with the completion group and session fixed at
 * construction. This lets the pair be posted as a Runnable and handled later on whichever thread
 * runs it.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.valmenex.terminal.completion.CompletionGroup;

final class ConnectedRunnable implements Runnable {
    private final TerminalActivity.CompletionCallbacks activity;
    private final CompletionGroup view;
    private final TerminalSession session;

    ConnectedRunnable(TerminalActivity.CompletionCallbacks activity, CompletionGroup v, TerminalSession se) {
        this.activity = activity;
        this.view = v;
        this.session = se;
    }

    @Override
    public void run() {
        activity.handleCompletionGroup(view, session);
    }
}
