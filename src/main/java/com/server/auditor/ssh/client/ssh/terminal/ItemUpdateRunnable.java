/*
 * Runnable that passes the completion item given at construction to handleCompletionItem when it
 * runs, so the item can be handled later.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import com.valmenex.terminal.completion.CompletionItem;

final class ItemUpdateRunnable implements Runnable {
    private final TerminalActivity.CompletionCallbacks activity;
    private final CompletionItem item;

    ItemUpdateRunnable(TerminalActivity.CompletionCallbacks activity, CompletionItem i) {
        this.activity = activity;
        this.item = i;
    }

    @Override
    public void run() {
        activity.handleCompletionItem(item);
    }
}
