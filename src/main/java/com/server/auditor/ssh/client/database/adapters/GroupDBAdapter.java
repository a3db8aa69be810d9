package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public class GroupDBAdapter extends SyncableDbAdapter<GroupDBModel> {

    /** Hosts not deleted in a group and in all groups below it. */
    private static final String COUNT_NESTED_HOSTS = "WITH RECURSIVE nested(id) AS "
            + "(SELECT CAST(? AS INTEGER) UNION SELECT groups._id FROM groups JOIN nested "
            + "ON groups.parent_group_id = nested.id WHERE groups.status != ?) "
            + "SELECT COUNT(*) FROM hosts WHERE status != ? AND group_id IN (SELECT id FROM nested)";

    public GroupDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "groups");
    }

    @Override
    protected GroupDBModel createItem(ContentValues values) {
        int count = (int) DatabaseUtils.longForQuery(helper.getReadableDatabase(), COUNT_NESTED_HOSTS,
                new String[]{values.getAsString("_id"), DELETED, DELETED});
        return new GroupDBModel(values, count);
    }
}
