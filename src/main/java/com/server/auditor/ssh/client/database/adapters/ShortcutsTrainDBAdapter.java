/*
 * Stores the additional keyboard's rows of four keys with a fractional sort order and reads them
 * back as ShortcutGroup objects. Unlike the synced tables it has no deleted status, so every row
 * is listed. getMinOrder gives the lowest stored order, so a row added with a smaller value sorts
 * before all others.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;

import java.util.ArrayList;
import java.util.List;

/** The rows of keys on the additional keyboard. */
public class ShortcutsTrainDBAdapter extends DbAdapterAbstract<ShortcutsTrainDBModel> {

    public ShortcutsTrainDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "shortcuts_train");
    }

    @Override
    protected ShortcutsTrainDBModel createItem(ContentValues values) {
        // The model built here has no id, because its constructor takes only the keys and the
        // order. getGroups reads _id straight from the cursor instead.
        return new ShortcutsTrainDBModel(new String[]{values.getAsString("key1"),
                values.getAsString("key2"), values.getAsString("key3"), values.getAsString("key4")},
                values.getAsDouble("sort_order"));
    }

    public long add(ShortcutsTrainDBModel model) {
        return insert(model.toContentValues());
    }

    /** The smallest sort order stored, 0 without rows. */
    public double getMinOrder() {
        // COALESCE makes an empty table return 0 instead of null, which Double.parseDouble would
        // reject.
        String min = DatabaseUtils.stringForQuery(helper.getReadableDatabase(),
                "SELECT COALESCE(MIN(sort_order), 0) FROM shortcuts_train", null);
        return Double.parseDouble(min);
    }

    /** The stored rows as groups, lowest sort order first. */
    public List<ShortcutGroup> getGroups() {
        List<ShortcutGroup> groups = new ArrayList<>();
        // _id breaks ties between equal sort orders, so rows that share an order keep the same
        // sequence on every read.
        Cursor cursor = helper.getReadableDatabase().query(table, null, null, null, null, null, "sort_order, _id");
        try {
            while (cursor.moveToNext()) {
                groups.add(new ShortcutGroup(cursor.getLong(cursor.getColumnIndex("_id")), new String[]{
                        cursor.getString(cursor.getColumnIndex("key1")), cursor.getString(cursor.getColumnIndex("key2")),
                        cursor.getString(cursor.getColumnIndex("key3")), cursor.getString(cursor.getColumnIndex("key4"))},
                        cursor.getDouble(cursor.getColumnIndex("sort_order"))));
            }
        } finally {
            // The cursor is closed in finally, so an exception while reading a row does not leave
            // it open.
            cursor.close();
        }
        return groups;
    }
}
