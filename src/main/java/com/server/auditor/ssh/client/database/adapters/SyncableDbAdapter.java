/*
 * Base for tables synced with the account. On top of the generic adapter it adds a status filter,
 * an insert that records the new id in the model, an update by the model's local id, and a soft
 * delete. Subclasses combine NOT_DELETED and DELETED into their own selections and bind DELETED
 * wherever that clause's placeholder falls in the argument array.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.SyncableDBModel;

import java.util.List;

/**
 * A table that is synced with the account: rows the app deletes stay with status 2 until the
 * next sync, and the lists leave them out.
 */
public abstract class SyncableDbAdapter<T extends SyncableDBModel> extends DbAdapterAbstract<T> {

    protected static final String NOT_DELETED = "status != ?";
    /**
     * The deleted status is kept as a string because selection arguments are passed as String
     * values.
     */
    protected static final String DELETED = String.valueOf(SyncableDBModel.STATUS_DELETED);

    protected SyncableDbAdapter(SQLiteOpenHelper helper, String table) {
        super(helper, table);
    }

    public List<T> getItemListWhichNotDeleted() {
        return query(NOT_DELETED, new String[]{DELETED});
    }

    /** Stores a new row and gives the model its local id. */
    public long add(T item) {
        long id = insert(item.toContentValues());
        // The id is written back so that a later update or markDeleted on this same model targets
        // the new row.
        item.setIdInDatabase(id);
        return id;
    }

    /** Rewrites the model's row; returns the number of rows changed (0 if it is gone). */
    public int update(T item) {
        return editByLocalId(item.getIdInDatabase(), item.toContentValues());
    }

    /** Marks the row deleted; it is kept until the next sync and hidden from lists. */
    public void markDeleted(long id) {
        ContentValues values = new ContentValues();
        values.put("status", SyncableDBModel.STATUS_DELETED);
        editByLocalId(id, values);
    }
}
