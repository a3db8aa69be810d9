/*
 * Runnable posted to the list when a previous selection is stored, so the fragment shows its
 * bottom panel.
 */
package com.server.auditor.ssh.client.fragments.snippets;

final class ShowPanelRunnable implements Runnable {
    private final SnippetHostsSelectionFragment fragment;

    ShowPanelRunnable(SnippetHostsSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showBottomPanel();
    }
}
