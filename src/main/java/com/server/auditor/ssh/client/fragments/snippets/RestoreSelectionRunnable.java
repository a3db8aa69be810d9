/*
 * Runnable posted to the list on the hosts selection fragment's first resume; running it
 * preselects the snippet's saved hosts.
 */
package com.server.auditor.ssh.client.fragments.snippets;

final class RestoreSelectionRunnable implements Runnable {
    private final SnippetHostsSelectionFragment fragment;

    RestoreSelectionRunnable(SnippetHostsSelectionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.onFirstResume();
    }
}
