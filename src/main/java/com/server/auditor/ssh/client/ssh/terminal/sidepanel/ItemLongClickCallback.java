/*
 * A single method, so a lambda can implement it.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

/**
 * Receives the adapter position of a long-pressed side panel row; true means it was handled.
 */
public interface ItemLongClickCallback {
    boolean onItemLongClick(int position);
}
