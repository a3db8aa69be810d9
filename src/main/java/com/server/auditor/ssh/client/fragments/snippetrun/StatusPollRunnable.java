/*
 * One poll tick of a snippet run: run() calls SnippetRunFragment.onPollTick, which checks
 * completion and may repost itself.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

final class StatusPollRunnable implements Runnable {
    private final SnippetRunFragment fragment;

    StatusPollRunnable(SnippetRunFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.onPollTick();
    }
}
