/*
 * Binds the port_knocking table to PortKnockingDBModel, so the inherited synced-table operations
 * read and write port knocking sequences, with createItem building each model from a row's values.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnockingDBAdapter extends SyncableDbAdapter<PortKnockingDBModel> {

    public PortKnockingDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "port_knocking");
    }

    @Override
    protected PortKnockingDBModel createItem(ContentValues values) {
        return new PortKnockingDBModel(values);
    }
}
