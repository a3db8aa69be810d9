/*
 * Positions are adapter indexes; the implementer decides whether and how its data is reordered.
 */
package com.server.auditor.ssh.client.fragments.snippets;

/**
 * Moves a list row dragged from one position to another; false when the move is refused.
 */
public interface ItemMoveCallback {
    boolean moveItem(int fromPosition, int toPosition);
}
