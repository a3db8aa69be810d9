/*
 * Runnable that the hosts selection fragment posts 200 ms after its action mode ends, to hide the
 * bottom panel.
 */
package com.server.auditor.ssh.client.fragments.snippets;

final class HidePanelRunnable implements Runnable {
    private final SnippetHostsSelectionFragment fragment;

    HidePanelRunnable(SnippetHostsSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.hideBottomPanel();
    }
}
