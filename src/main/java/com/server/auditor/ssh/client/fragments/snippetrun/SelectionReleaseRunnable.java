/*
 * Posted with a delay after the targets action mode ends; run() calls
 * SnippetTargetsFragment.endActionMode to notify the action mode listener.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

final class SelectionReleaseRunnable implements Runnable {
    private final SnippetTargetsFragment fragment;

    SelectionReleaseRunnable(SnippetTargetsFragment targetsFragment) {
        fragment = targetsFragment;
    }

    @Override
    public void run() {
        fragment.endActionMode();
    }
}
