/*
 * Reports each connection opened for a snippet run back to SnippetRunFragment.addConnection, so
 * its id joins the ids polled for completion.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import com.server.auditor.ssh.client.ssh.ConnectionCallback;

final class HostConnectedCallback implements ConnectionCallback {
    private final SnippetRunFragment fragment;

    HostConnectedCallback(SnippetRunFragment runFragment) {
        fragment = runFragment;
    }

    @Override
    public void onConnected(int id) {
        fragment.addConnection(id);
    }
}
