/*
 * Holds one keyboard row's keys and sort order for writing. It carries no id, and the adapter's
 * add inserts it as a new row.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;

/** A row of four keys on the additional keyboard; rows show in ascending sort order. */
public class ShortcutsTrainDBModel {

    private String[] keys;
    private double order;

    public ShortcutsTrainDBModel(String[] keys, double order) {
        this.keys = keys;
        this.order = order;
    }

    public ShortcutsTrainDBModel(ShortcutGroup group) {
        this(group.getKeys(), group.getOrder());
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Always writes key1 to key4. With fewer keys the rest are null; for example, two keys
        // leave key3 and key4 null. Keys past the fourth are not written.
        for (int i = 0; i < 4; i++) {
            values.put("key" + (i + 1), i < keys.length ? keys[i] : null);
        }
        values.put("sort_order", order);
        return values;
    }
}
