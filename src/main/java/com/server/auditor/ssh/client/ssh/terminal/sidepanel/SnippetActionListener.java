/*
 * SnippetListFragment calls it with the tapped row's item, and only when a listener is set.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Told which snippet or history command was picked in the side panel.
 */
public interface SnippetActionListener {
    void onSnippetSelected(SnippetItem snippetItem);
}
