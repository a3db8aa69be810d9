/*
 * Adapts a stored port knocking entry to the snippet item type and keeps the id of the host it
 * belongs to.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

/** A port knocking entry as a runnable item: its script is the knocking expression. */
public class PortKnockingItem extends SnippetItem {

    private Long hostId;

    public PortKnockingItem(PortKnockingDBModel model) {
        super(model.getTitle(), model.getExpression(), model.getIdInDatabase());
        // Not written by the inherited writeToParcel, so a parcelled copy read back comes out as a
        // plain SnippetItem without a host id.
        hostId = model.getHostId();
    }

    public Long getHostId() {
        return hostId;
    }
}
