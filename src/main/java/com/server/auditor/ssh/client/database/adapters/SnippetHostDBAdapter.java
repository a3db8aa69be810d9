/*
 * Binds the snippet_host link table to SnippetHostDBModel, so the inherited synced-table add,
 * update, markDeleted and listing work on snippet-to-host links.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;

public class SnippetHostDBAdapter extends SyncableDbAdapter<SnippetHostDBModel> {

    public SnippetHostDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "snippet_host");
    }

    @Override
    protected SnippetHostDBModel createItem(ContentValues values) {
        return new SnippetHostDBModel(values);
    }
}
