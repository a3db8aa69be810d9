/*
 * A single method, so SnippetListFragment implements it directly.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

/**
 * Receives the adapter position of a tapped side panel row.
 */
public interface ItemClickCallback {
    void onClick(int position);
}
