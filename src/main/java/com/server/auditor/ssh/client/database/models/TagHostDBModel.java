/*
 * Maps a tag-host link row: tag_id and host_id, the local ids of the tag and the host, on top of
 * the shared sync columns.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/** Links a tag to a host. */
public class TagHostDBModel extends SyncableDBModel {

    private long tagId;
    private long hostId;

    public TagHostDBModel(long tagId, long hostId) {
        this.tagId = tagId;
        this.hostId = hostId;
    }

    public TagHostDBModel(ContentValues values) {
        super(values);
        tagId = values.getAsLong("tag_id");
        hostId = values.getAsLong("host_id");
    }

    public long getTagId() {
        return tagId;
    }

    @Override
    protected void putFields(ContentValues values) {
        // Both ids are written on every insert or update.
        values.put("tag_id", tagId);
        values.put("host_id", hostId);
    }
}
