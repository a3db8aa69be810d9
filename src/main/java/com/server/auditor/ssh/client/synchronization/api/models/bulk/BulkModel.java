/*
 * Builds the bulk body as a map that Gson can write. The constructor puts the two fixed keys,
 * addRow files a row under its set and addDeleted files a server id under delete_sets. hasChanges
 * tells an empty bulk from one that carries work.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The body of the POST to api/v3/terminal/bulk/, a JSON object: each changed set (a table) is a
 * list of rows, each with its local id ("local_id"), its server id ("id", null when new) and its
 * columns, references to other rows given as server ids or, for a row new in the same bulk, as
 * {"set": NAME, "local_id": N}; "delete_sets" holds the server ids deleted by set, and
 * "last_synced" the time of the last sync (null for the first).
 */
public class BulkModel extends HashMap<String, Object> {

    /**
     * Put into the map at construction, so later addDeleted calls appear in the body without
     * another put.
     */
    private final Map<String, List<Long>> deleteSets = new HashMap<>();

    public BulkModel(String lastSynced) {
        // Put even when null, so the key is always present in the body.
        put("last_synced", lastSynced);
        put("delete_sets", deleteSets);
    }

    public void addRow(String set, JsonObject row) {
        if (!containsKey(set)) {
            // A set's list is created on its first row, so an untouched set never appears.
            put(set, new ArrayList<JsonObject>());
        }
        getRows(set).add(row);
    }

    public void addDeleted(String set, long serverId) {
        if (!deleteSets.containsKey(set)) {
            deleteSets.put(set, new ArrayList<>());
        }
        deleteSets.get(set).add(serverId);
    }

    /** The rows of a set, or null when the set has none. */
    @SuppressWarnings("unchecked")
    public List<JsonObject> getRows(String set) {
        // The two fixed keys hold no row lists, so "last_synced" and "delete_sets" must not be
        // used as set names.
        return (List<JsonObject>) get(set);
    }

    public Map<String, List<Long>> getDeleteSets() {
        return deleteSets;
    }

    public boolean hasChanges() {
        // An empty bulk has size 2 from the fixed keys; one row in one set makes it 3, so more
        // than 2 means a set was added.
        return size() > 2 || !deleteSets.isEmpty();
    }
}
