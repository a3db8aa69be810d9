/*
 * Maps completion rows to CompletionDBModel through the shared base adapter, and adds a batch
 * insert for writing many commands at once.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.CompletionDBModel;

/** The typed command history that terminal completion offers. */
public class CompletionDBAdapter extends DbAdapterAbstract<CompletionDBModel> {

    public CompletionDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "completion");
    }

    @Override
    protected CompletionDBModel createItem(ContentValues values) {
        return new CompletionDBModel(values);
    }

    /** Inserts all rows in one transaction. */
    public void bulkInsert(ContentValues[] rows) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // insert calls getWritableDatabase again and gets the same open database, so each insert
        // joins this transaction. If one throws, setTransactionSuccessful is skipped and
        // endTransaction rolls them all back.
        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                insert(row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
