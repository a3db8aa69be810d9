/*
 * Wraps the saved SnippetItem for subscribers; the item is fixed when the event is created.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Posted when a snippet or a port knocking sequence has been saved in its editor.
 */
public class PortKnockingUpdateEvent {
    private final SnippetItem item;

    public PortKnockingUpdateEvent(SnippetItem item) {
        this.item = item;
    }
}
