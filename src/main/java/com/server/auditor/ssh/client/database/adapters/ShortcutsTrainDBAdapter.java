package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

/** The rows of keys on the additional keyboard. */
public class ShortcutsTrainDBAdapter extends DbAdapterAbstract<ShortcutsTrainDBModel> {

    public ShortcutsTrainDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "shortcuts_train");
    }

    @Override
    protected ShortcutsTrainDBModel createItem(ContentValues values) {
        return new ShortcutsTrainDBModel(new String[]{values.getAsString("key1"),
                values.getAsString("key2"), values.getAsString("key3"), values.getAsString("key4")},
                values.getAsDouble("sort_order"));
    }

    public long add(ShortcutsTrainDBModel model) {
        return insert(model.toContentValues());
    }

    /** The smallest sort order stored, 0 without rows. */
    public double getMinOrder() {
        String min = DatabaseUtils.stringForQuery(helper.getReadableDatabase(),
                "SELECT COALESCE(MIN(sort_order), 0) FROM shortcuts_train", null);
        return Double.parseDouble(min);
    }
}
