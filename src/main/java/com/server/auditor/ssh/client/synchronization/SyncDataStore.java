/*
 * Does the database side of sync. collectChanges builds the upload, applySent takes that same
 * BulkModel together with the server's answer, and applyChanges stores the rows that came down;
 * collectHistory and applyHistory do the same for connection history. All state lives in the given
 * database. The status column (0 synced, 2 deleted, any other value changed) and id_on_server
 * drive every step. withIdentities is fixed per instance and decides whether ssh_keys and
 * identities are sent and whether links to them are translated.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves the synced tables' rows between the database and the bulk models. Locally rows refer to
 * each other by local id, on the server by server id: the columns below (and the identity and
 * startup snippet inside the SSH and telnet settings) are translated both ways. A row referring to
 * a row without a server id yet names it by local id when that row goes in the same bulk, and
 * otherwise (and always from inside the settings) waits for a later round.
 */
class SyncDataStore {

    /** The synced tables, a referenced table before the tables that refer to it. */
    static final String[] TABLES = {"ssh_keys", "identities", "snippets", "groups", "hosts", "tags",
            "tag_host", "snippet_host", "pf_rules", "port_knocking"};
    /** The name of each table's set on the server. */
    private static final String[] SETS = {"sshkey_set", "identity_set", "snippet_set", "group_set",
            "host_set", "tag_set", "taghost_set", "snippethost_set", "pfrule_set", "portknocking_set"};
    /** Sent only while the account syncs keys and passwords. */
    private static final List<String> IDENTITY_TABLES = Arrays.asList("ssh_keys", "identities");

    /**
     * Maps each foreign key column to the table it points at. These columns hold local ids in the
     * database and server ids in a bulk.
     */
    private static final Map<String, String> REFERENCES = new HashMap<>();
    /**
     * Works like REFERENCES, but for keys inside the JSON text of the settings columns.
     */
    private static final Map<String, String> SETTINGS_REFERENCES = new HashMap<>();
    /**
     * These columns hold JSON objects stored as text and are parsed whenever their links need
     * translating.
     */
    private static final List<String> SETTINGS_COLUMNS = Arrays.asList("ssh_config", "telnet_config", "local_config");
    /**
     * A marker for a referenced row that exists but has no server id yet. It is compared with
     * equals, because identity comparison of boxed Longs this large is not reliable.
     */
    private static final Long PENDING = Long.MIN_VALUE;

    static {
        REFERENCES.put("ssh_key_id", "ssh_keys");
        REFERENCES.put("parent_group_id", "groups");
        REFERENCES.put("group_id", "groups");
        REFERENCES.put("tag_id", "tags");
        REFERENCES.put("host_id", "hosts");
        REFERENCES.put("snippet_id", "snippets");
        SETTINGS_REFERENCES.put("identityId", "identities");
        SETTINGS_REFERENCES.put("startupSnippetId", "snippets");
    }

    private final SQLiteDatabase db;
    private final boolean withIdentities;

    SyncDataStore(SQLiteDatabase db, boolean withIdentities) {
        this.db = db;
        this.withIdentities = withIdentities;
    }

    /**
     * The rows changed or deleted since the last sync that can be sent now; null when there are
     * none. Deleted rows the server never had are dropped here.
     */
    BulkModel collectChanges(String lastSynced) {
        BulkModel bulk = new BulkModel(lastSynced);
        for (int t = 0; t < TABLES.length; t++) {
            String table = TABLES[t];
            if (!withIdentities && IDENTITY_TABLES.contains(table)) {
                continue;
            }
            // A row deleted here before it ever reached the server has nothing to delete there, so
            // it is removed outright. This also guarantees every deleted row read below has a
            // server id.
            db.delete(table, "status = 2 AND id_on_server IS NULL", null);
            // Rows come in _id order. For parent_group_id this means a new parent is found in the
            // bulk only when its _id is lower than the child's, because later rows of the same
            // table are not added yet.
            Cursor cursor = db.query(table, null, "status != 0", null, null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(cursor.getColumnIndex("status")) == 2) {
                        bulk.addDeleted(SETS[t], cursor.getLong(cursor.getColumnIndex("id_on_server")));
                    } else {
                        // A null row waits for a later round; its status stays changed, so it is
                        // collected again.
                        JsonObject row = toServerRow(cursor, bulk);
                        if (row != null) {
                            bulk.addRow(SETS[t], row);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return bulk.hasChanges() ? bulk : null;
    }

    /**
     * Marks the rows sent as synced, with the server ids and times the answer gives them, and
     * drops the rows whose deletion was sent.
     */
    void applySent(BulkModel sent, BulkModelFullData answer) {
        for (int t = 0; t < TABLES.length; t++) {
            List<JsonObject> rows = sent.getRows(SETS[t]);
            if (rows != null) {
                Map<Long, JsonObject> saved = new HashMap<>();
                // Indexes the answer's rows by the local_id they echo back. Answer rows without
                // one can't be matched and are ignored.
                for (JsonElement row : answer.getRows(SETS[t])) {
                    JsonElement localId = row.getAsJsonObject().get("local_id");
                    if (localId != null && !localId.isJsonNull()) {
                        saved.put(localId.getAsLong(), row.getAsJsonObject());
                    }
                }
                for (JsonObject row : rows) {
                    long localId = row.get("local_id").getAsLong();
                    ContentValues values = new ContentValues();
                    // Every sent row goes to status 0. If the answer doesn't list it, the row
                    // keeps whatever id_on_server and updated_at it had.
                    values.put("status", 0);
                    JsonObject stored = saved.get(localId);
                    if (stored != null) {
                        values.put("id_on_server", stored.get("id").getAsLong());
                        values.put("updated_at", text(stored.get("updated_at")));
                    }
                    // The row is found by its local _id, because a row sent for the first time has
                    // no server id until this update.
                    db.update(TABLES[t], values, "_id = ?", new String[]{String.valueOf(localId)});
                }
            }
            List<Long> deleted = sent.getDeleteSets().get(SETS[t]);
            if (deleted != null) {
                for (Long id : deleted) {
                    // The status = 2 check keeps a row that is no longer marked deleted.
                    db.delete(TABLES[t], "id_on_server = ? AND status = 2", new String[]{String.valueOf(id)});
                }
            }
        }
    }

    /**
     * Stores the rows changed elsewhere (rows changed here and not sent yet are kept) and drops
     * the rows deleted elsewhere. Two passes, so that a group whose parent comes later in the
     * answer is linked to it.
     */
    void applyChanges(BulkModelFullData answer) {
        // Example: a group whose parent has server id 12 arrives before group 12. In the first
        // pass toLocalId finds nothing and stores a null parent. In the second pass group 12
        // exists and the link is set, and storeRow now finds the child by id_on_server, so it
        // updates the row instead of inserting it again.
        for (int pass = 0; pass < 2; pass++) {
            for (int t = 0; t < TABLES.length; t++) {
                for (JsonElement row : answer.getRows(SETS[t])) {
                    storeRow(TABLES[t], row.getAsJsonObject());
                }
            }
        }
        // Deletions run after both passes and ignore the local status, so a row deleted on the
        // server goes even if it has unsent local changes.
        for (int t = 0; t < TABLES.length; t++) {
            for (Long id : answer.getDeleted(SETS[t])) {
                db.delete(TABLES[t], "id_on_server = ?", new String[]{String.valueOf(id)});
            }
        }
    }

    /** Drops every row the server has, so that the next pull brings them back as it keeps them. */
    void dropSyncedRows() {
        for (String table : TABLES) {
            // Rows without a server id are kept, along with their unsent changes.
            db.delete(table, "id_on_server IS NOT NULL", null);
        }
    }

    /** The history of the hosts the server has and that were connected here after the given date. */
    List<HistoryItem> collectHistory(String connectedAfter) {
        List<HistoryItem> items = new ArrayList<>();
        Cursor cursor = db.query("hosts", new String[]{"id_on_server", "use_counter", "interaction_date",
                "recent_connection_date"}, "id_on_server IS NOT NULL AND recent_connection_date > ?",
                new String[]{connectedAfter == null ? "" : connectedAfter}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // The indexes 0 to 3 follow the order of the column array above.
                items.add(new HistoryItem(cursor.getLong(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /** Keeps the higher use count and the later dates of each host. */
    void applyHistory(List<HistoryItem> items) {
        for (HistoryItem item : items) {
            // The history item names its host by server id.
            String[] id = {String.valueOf(item.getHost())};
            Cursor cursor = db.query("hosts", new String[]{"use_counter", "interaction_date",
                    "recent_connection_date"}, "id_on_server = ?", id, null, null, null);
            try {
                // A host the device doesn't have is skipped; history never creates rows.
                if (cursor.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    // Example: a local count of 3 against a remote count of 5 stores 5. A count
                    // never goes down.
                    values.put("use_counter", Math.max(cursor.getInt(0), item.getUseCounter()));
                    values.put("interaction_date", later(cursor.getString(1), item.getInteractionDate()));
                    values.put("recent_connection_date", later(cursor.getString(2), item.getRecentConnectionDate()));
                    db.update("hosts", values, "id_on_server = ?", id);
                }
            } finally {
                cursor.close();
            }
        }
    }

    private static String later(String a, String b) {
        // later(null, b) gives b, and later(a, null) gives a. Otherwise the greater string wins,
        // which is the later date only when dates are stored as fixed-width text with the most
        // significant part first.
        return a == null || (b != null && b.compareTo(a) > 0) ? b : a;
    }

    /**
     * Turns one database row into the server's form: _id becomes local_id, id_on_server becomes
     * id, and status is left out. A null return means the row must wait. A foreign key that is
     * null locally skips the reference branch and is sent as JSON null by the last branch.
     */
    private JsonObject toServerRow(Cursor cursor, BulkModel bulk) {
        JsonObject row = new JsonObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            if (column.equals("_id")) {
                row.addProperty("local_id", cursor.getLong(i));
            } else if (column.equals("id_on_server")) {
                row.add("id", cursor.isNull(i) ? JsonNull.INSTANCE : new JsonPrimitive(cursor.getLong(i)));
            } else if (REFERENCES.containsKey(column) && !cursor.isNull(i)) {
                String target = REFERENCES.get(column);
                Long serverId = toServerId(target, cursor.getLong(i));
                // TABLES and SETS are parallel arrays, so the index of a table gives its set name.
                String targetSet = SETS[Arrays.asList(TABLES).indexOf(target)];
                // Example: a host whose group_id is 7, where group 7 has no server id. Groups come
                // before hosts in TABLES, so if group 7 is new in this round it is already in
                // group_set and the host goes out with {"set":"group_set","local_id":7}. Otherwise
                // the host returns null and waits.
                if (PENDING.equals(serverId) && !inBulk(bulk, targetSet, cursor.getLong(i))) {
                    return null;
                } else if (PENDING.equals(serverId)) {
                    // A row new in this bulk too: the server links them.
                    JsonObject reference = new JsonObject();
                    reference.addProperty("set", targetSet);
                    reference.addProperty("local_id", cursor.getLong(i));
                    row.add(column, reference);
                } else {
                    // A null server id means the referenced row is gone, or is an identity table
                    // this instance doesn't sync, and the link is sent as null.
                    row.add(column, serverId == null ? JsonNull.INSTANCE : new JsonPrimitive(serverId));
                }
            } else if (SETTINGS_COLUMNS.contains(column) && !cursor.isNull(i)) {
                JsonObject settings = new JsonParser().parse(cursor.getString(i)).getAsJsonObject();
                for (Map.Entry<String, String> reference : SETTINGS_REFERENCES.entrySet()) {
                    JsonElement localId = settings.get(reference.getKey());
                    if (localId != null && !localId.isJsonNull()) {
                        Long serverId = toServerId(reference.getValue(), localId.getAsLong());
                        if (PENDING.equals(serverId)) {
                            return null;
                        }
                        // Only the parsed copy is rewritten with server ids; the text stored in
                        // the database keeps its local ids.
                        settings.add(reference.getKey(), serverId == null ? JsonNull.INSTANCE : new JsonPrimitive(serverId));
                    }
                }
                row.addProperty(column, settings.toString());
            } else if (!column.equals("status")) {
                // Every other column, updated_at included, is copied by its SQLite type.
                row.add(column, value(cursor, i));
            }
        }
        return row;
    }

    /**
     * Does a linear scan over the rows already added to that set in this bulk.
     */
    private static boolean inBulk(BulkModel bulk, String set, long localId) {
        if (bulk.getRows(set) != null) {
            for (JsonObject row : bulk.getRows(set)) {
                if (row.get("local_id").getAsLong() == localId) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonElement value(Cursor cursor, int i) {
        // BLOB and NULL values both become JSON null.
        switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return new JsonPrimitive(cursor.getLong(i));
            case Cursor.FIELD_TYPE_FLOAT:
                return new JsonPrimitive(cursor.getDouble(i));
            case Cursor.FIELD_TYPE_STRING:
                return new JsonPrimitive(cursor.getString(i));
            default:
                return JsonNull.INSTANCE;
        }
    }

    /** The server id of a referenced row; null when it is gone or not synced, PENDING before it has one. */
    private Long toServerId(String table, long localId) {
        // Links to keys and identities that aren't synced go out as null instead of holding the
        // row back.
        if (!withIdentities && IDENTITY_TABLES.contains(table)) {
            return null;
        }
        Cursor cursor = db.query(table, new String[]{"id_on_server"}, "_id = ?",
                new String[]{String.valueOf(localId)}, null, null, null);
        try {
            // A missing row means the link points at something deleted, so it is sent as null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.isNull(0) ? PENDING : cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when the server's row isn't stored locally yet.
     */
    private Long toLocalId(String table, long serverId) {
        Cursor cursor = db.query(table, new String[]{"_id"}, "id_on_server = ?",
                new String[]{String.valueOf(serverId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void storeRow(String table, JsonObject row) {
        // The server id is taken as text for use as the query argument, and is used both here and
        // in the update at the end.
        String[] serverId = {row.get("id").getAsString()};
        Cursor cursor = db.query(table, null, "id_on_server = ?", serverId, null, null, null);
        Integer status;
        List<String> columns;
        Map<String, JsonObject> localSettings = new HashMap<>();
        try {
            // A null status means the server's row isn't stored on the device yet, so it will be
            // inserted.
            status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("status")) : null;
            // The query still reports the table's columns when it has no rows, so the fields of a
            // new row are filtered the same way.
            columns = Arrays.asList(cursor.getColumnNames());
            for (String column : SETTINGS_COLUMNS) {
                // The local settings are read before the cursor closes. They are needed to put
                // back the identity links that the answer doesn't carry.
                String local = status == null || !columns.contains(column) ? null
                        : cursor.getString(cursor.getColumnIndex(column));
                if (local != null) {
                    localSettings.put(column, new JsonParser().parse(local).getAsJsonObject());
                }
            }
        } finally {
            cursor.close();
        }
        // A row changed or deleted here and not yet sent keeps its local version; the server's
        // copy is dropped this round.
        if (status != null && status != 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id_on_server", row.get("id").getAsLong());
        values.put("status", 0);
        for (Map.Entry<String, JsonElement> field : row.entrySet()) {
            String column = field.getKey();
            JsonElement value = field.getValue();
            // Fields the table lacks are skipped. The three bookkeeping columns are set only
            // above.
            if (!columns.contains(column) || column.equals("_id") || column.equals("status")
                    || column.equals("id_on_server")) {
                continue;
            }
            if (value.isJsonNull()) {
                values.putNull(column);
            } else if (REFERENCES.containsKey(column)) {
                // A link to a row not stored yet becomes null. Within a table, the second pass of
                // applyChanges sets it again.
                values.put(column, toLocalId(REFERENCES.get(column), value.getAsLong()));
            } else if (SETTINGS_COLUMNS.contains(column)) {
                JsonObject settings = new JsonParser().parse(value.getAsString()).getAsJsonObject();
                JsonObject local = localSettings.get(column);
                for (Map.Entry<String, String> reference : SETTINGS_REFERENCES.entrySet()) {
                    JsonElement id = settings.get(reference.getKey());
                    if (!withIdentities && IDENTITY_TABLES.contains(reference.getValue())) {
                        // Not sent, so not in the answer either: the local link stays.
                        settings.add(reference.getKey(), local == null ? null : local.get(reference.getKey()));
                    } else if (id != null && !id.isJsonNull()) {
                        // A server id with no local row becomes null.
                        Long localId = toLocalId(reference.getValue(), id.getAsLong());
                        settings.add(reference.getKey(), localId == null ? JsonNull.INSTANCE : new JsonPrimitive(localId));
                    }
                }
                values.put(column, settings.toString());
            } else {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean()) {
                    values.put(column, primitive.getAsBoolean());
                } else if (primitive.isNumber()) {
                    String number = primitive.getAsString();
                    // Example: "3" is stored as the long 3, while "2.5" or "1e3" is stored as a
                    // double.
                    if (number.contains(".") || number.contains("e") || number.contains("E")) {
                        values.put(column, primitive.getAsDouble());
                    } else {
                        values.put(column, primitive.getAsLong());
                    }
                } else {
                    values.put(column, primitive.getAsString());
                }
            }
        }
        if (status == null) {
            // insertOrThrow raises on failure instead of returning -1, so a failed insert stops
            // the caller.
            db.insertOrThrow(table, null, values);
        } else {
            db.update(table, values, "id_on_server = ?", serverId);
        }
    }

    /**
     * Returns null for a missing field or JSON null, and the plain text otherwise.
     */
    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
