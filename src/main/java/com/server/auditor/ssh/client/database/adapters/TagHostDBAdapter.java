/*
 * Binds the tag_host link table to TagHostDBModel, so the inherited synced-table operations store
 * which tags are on which hosts.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.TagHostDBModel;

public class TagHostDBAdapter extends SyncableDbAdapter<TagHostDBModel> {

    public TagHostDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "tag_host");
    }

    @Override
    protected TagHostDBModel createItem(ContentValues values) {
        return new TagHostDBModel(values);
    }
}
