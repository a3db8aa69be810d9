/*
 * Binds the tags table to TagDBAdapter's TagDBModel and finds a tag by exact title among the tags
 * that are not marked deleted.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.List;

public class TagDBAdapter extends SyncableDbAdapter<TagDBModel> {

    public TagDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "tags");
    }

    @Override
    protected TagDBModel createItem(ContentValues values) {
        return new TagDBModel(values);
    }

    /** The tag not deleted with this title, or null. */
    public TagDBModel getDBItemByLabel(String title) {
        List<TagDBModel> tags = query("title = ? AND " + NOT_DELETED, new String[]{title, DELETED});
        // Several live tags may share a title; the first row the query returns is taken.
        return tags.isEmpty() ? null : tags.get(0);
    }
}
