/*
 * Maps one snippet-to-host link row to and from ContentValues through the SyncableDBModel hook.
 * Its identity ignores row id and status.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/** Links a snippet to a host it runs on; two links are equal when they join the same pair. */
public class SnippetHostDBModel extends SyncableDBModel {

    private long snippetId;
    private long hostId;

    public SnippetHostDBModel(long snippetId, long hostId) {
        this.snippetId = snippetId;
        this.hostId = hostId;
    }

    public SnippetHostDBModel(ContentValues values) {
        super(values);
        snippetId = values.getAsLong("snippet_id");
        hostId = values.getAsLong("host_id");
    }

    public long getHostId() {
        return hostId;
    }

    /**
     * The snippet id feeds equals and hashCode, so set it before the link is put into a hash-based
     * set or map.
     */
    public void setSnippetId(long snippetId) {
        this.snippetId = snippetId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SnippetHostDBModel)) {
            return false;
        }
        SnippetHostDBModel other = (SnippetHostDBModel) o;
        return snippetId == other.snippetId && hostId == other.hostId;
    }

    @Override
    public int hashCode() {
        // Mixes both ids; for example, snippet 2 and host 5 give 31 * 2 + 5 = 67. The cast keeps
        // only the low 32 bits of larger sums.
        return (int) (31 * snippetId + hostId);
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("snippet_id", snippetId);
        values.put("host_id", hostId);
    }
}
