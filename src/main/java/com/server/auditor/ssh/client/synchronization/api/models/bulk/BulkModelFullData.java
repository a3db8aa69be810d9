/*
 * Gson reads the whole answer into this map, keyed by top-level name. The three accessors pull
 * typed views out of it: the rows of one set, the deleted server ids of one set, and the server
 * time to filter the next GET with.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The answer of api/v3/terminal/bulk/ (POST, and GET with last_synced__gte), a JSON object: each
 * set is a list of the rows changed since the time asked for (all rows without one), each with
 * "id" and "updated_at", and the rows just posted also with their "local_id"; "deleted_sets" holds
 * the server ids deleted since then by set, and "now" the server's time, the filter of the next
 * GET.
 */
public class BulkModelFullData extends HashMap<String, JsonElement> {

    public List<JsonElement> getRows(String set) {
        List<JsonElement> rows = new ArrayList<>();
        JsonElement value = get(set);
        // A missing or non-array set gives an empty list, never null. The rows are copied into a
        // new list, so changing the result leaves the map untouched.
        if (value != null && value.isJsonArray()) {
            for (JsonElement row : value.getAsJsonArray()) {
                rows.add(row);
            }
        }
        return rows;
    }

    public List<Long> getDeleted(String set) {
        List<Long> ids = new ArrayList<>();
        JsonElement deleted = get("deleted_sets");
        // The result is an empty list when "deleted_sets" is absent, is not an object, or has no
        // entry for this set.
        if (deleted != null && deleted.isJsonObject() && deleted.getAsJsonObject().has(set)) {
            for (JsonElement id : deleted.getAsJsonObject().getAsJsonArray(set)) {
                ids.add(id.getAsLong());
            }
        }
        return ids;
    }

    public String getNow() {
        JsonElement now = get("now");
        // Returns null both when "now" is absent and when the server sent JSON null.
        return now == null || now.isJsonNull() ? null : now.getAsString();
    }
}
