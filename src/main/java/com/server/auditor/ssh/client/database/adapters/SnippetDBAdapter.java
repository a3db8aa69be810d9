/*
 * Binds the snippets table to SnippetDBModel and wraps each row that is not marked deleted in a
 * SnippetItem for lists. The rows come from the inherited getItemListWhichNotDeleted, in the order
 * it returns them.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

public class SnippetDBAdapter extends SyncableDbAdapter<SnippetDBModel> {

    public SnippetDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "snippets");
    }

    @Override
    protected SnippetDBModel createItem(ContentValues values) {
        return new SnippetDBModel(values);
    }

    /** The snippets not deleted. */
    public List<SnippetItem> getAllSnippetItems() {
        List<SnippetItem> items = new ArrayList<>();
        for (SnippetDBModel model : getItemListWhichNotDeleted()) {
            // There is one SnippetItem per model, added in the order the query returned them.
            items.add(new SnippetItem(model));
        }
        return items;
    }
}
