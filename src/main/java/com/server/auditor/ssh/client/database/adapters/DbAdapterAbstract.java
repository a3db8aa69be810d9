/*
 * Subclasses name the table and implement createItem. Every read goes through query, which copies
 * each row's columns into ContentValues and lets createItem build the model. Reads use
 * getReadableDatabase and writes use getWritableDatabase, both from the one helper.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of one table as models. Selections given as a string are raw SQL
 * "where" clauses, as the screens build them; null selects every row.
 */
public abstract class DbAdapterAbstract<T> {

    protected final SQLiteOpenHelper helper;
    protected final String table;

    protected DbAdapterAbstract(SQLiteOpenHelper helper, String table) {
        this.helper = helper;
        this.table = table;
    }

    protected abstract T createItem(ContentValues values);

    public List<T> getItemList(String where) {
        return query(where, null);
    }

    public int getItemCount(String where) {
        // Counts with SELECT COUNT(*) under the same raw where clause; null counts the whole
        // table.
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table, where);
    }

    public T getItemByLocalId(long id) {
        List<T> items = query("_id = ?", new String[]{String.valueOf(id)});
        // _id is the primary key, so at most one row matches, and an unknown id gives null.
        return items.isEmpty() ? null : items.get(0);
    }

    public int editByLocalId(long id, ContentValues values) {
        // Returns how many rows changed: 1, or 0 when no row has this id.
        return helper.getWritableDatabase().update(table, values, "_id = ?",
                new String[]{String.valueOf(id)});
    }

    /** Deletes the selected rows for good and returns how many there were. */
    public int remove(String where) {
        return helper.getWritableDatabase().delete(table, where, null);
    }

    protected long insert(ContentValues values) {
        // insertOrThrow raises an SQLException on a constraint failure, such as the pf_rules
        // unique index, instead of returning -1.
        return helper.getWritableDatabase().insertOrThrow(table, null, values);
    }

    protected List<T> query(String where, String[] args) {
        List<T> items = new ArrayList<>();
        // A null column list fetches every column, and ordering by _id returns rows in the order
        // they were inserted.
        Cursor cursor = helper.getReadableDatabase().query(table, null, where, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                items.add(createItem(values));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
