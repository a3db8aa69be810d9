/*
 * Reads the identities table for the keychain. It turns visible rows that are not marked deleted
 * into Identity objects, and each one loads its SSH key through the model. It also counts rows
 * that would duplicate a given identity by title and username. createItem builds every row's
 * model, and every query filters out status 2 with the shared NOT_DELETED clause.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * The identities table. Identities made in the keychain are visible; those made inside a host's
 * settings are not, and the keychain list leaves them out.
 */
public class IdentityDBAdapter extends SyncableDbAdapter<IdentityDBModel> {

    public IdentityDBAdapter(SQLiteOpenHelper helper) {
        super(helper, "identities");
    }

    @Override
    protected IdentityDBModel createItem(ContentValues values) {
        return new IdentityDBModel(values);
    }

    /** The visible identities not deleted, with their keys. */
    public List<Identity> getItemsForBaseAdapter() {
        List<Identity> identities = new ArrayList<>();
        // The two placeholders are bound in order: "1" goes to is_visible and DELETED goes to the
        // status clause.
        for (IdentityDBModel model : query("is_visible = ? AND " + NOT_DELETED, new String[]{"1", DELETED})) {
            identities.add(model.convertToIdentity());
        }
        return identities;
    }

    /** Whether another visible identity not deleted has the same title and username. */
    public boolean checkOnRepeatInNotDeletedItems(IdentityDBModel model) {
        // COALESCE on the stored columns makes a null title or username compare equal to an empty
        // one. Excluding the model's own _id means that saving an unchanged identity finds no
        // repeat of itself.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table,
                "is_visible = ? AND " + NOT_DELETED + " AND _id != ? "
                        + "AND COALESCE(title, '') = ? AND COALESCE(username, '') = ?",
                new String[]{"1", DELETED, String.valueOf(model.getIdInDatabase()),
                        orEmpty(model.getTitle()), orEmpty(model.getUsername())}) > 0;
    }

    /**
     * This mirrors what COALESCE does to the stored columns, so a null in the model matches a null
     * in the row.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
