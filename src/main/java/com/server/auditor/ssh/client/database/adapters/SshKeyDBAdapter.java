/*
 * Reads the ssh_keys table for the keychain. It checks whether a label is already taken by a key
 * that is not marked deleted, and it lists those keys as small SshKeyModel entries that hold just
 * the id and the label.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyModel;

import java.util.ArrayList;
import java.util.List;

public class SshKeyDBAdapter extends SyncableDbAdapter<SshKeyDBModel> {

    public SshKeyDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "ssh_keys");
    }

    @Override
    protected SshKeyDBModel createItem(ContentValues values) {
        return new SshKeyDBModel(values);
    }

    /** Whether a key not deleted has this label. */
    public boolean isSshKeyExists(String label) {
        // A key that is marked deleted but not yet synced does not hold its label, so a new key
        // may reuse that label.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table,
                "label = ? AND " + NOT_DELETED, new String[]{label, DELETED}) > 0;
    }

    /** The keys not deleted, as the keychain lists them. */
    public List<SshKeyModel> getStorageKeysItemListView() {
        List<SshKeyModel> keys = new ArrayList<>();
        for (SshKeyDBModel model : getItemListWhichNotDeleted()) {
            // SshKeyModel takes the id as an int, so the long row id is cast.
            keys.add(new SshKeyModel((int) model.getIdInDatabase(), model.getLabel()));
        }
        return keys;
    }
}
