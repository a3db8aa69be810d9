/*
 * One generic adapter serves each synced model type. Each call sets the model's status and then
 * passes the model to the table's SyncableDbAdapter, which does the write.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SyncableDbAdapter;
import com.server.auditor.ssh.client.database.models.SyncableDBModel;

/**
 * Saves the app's changes to a synced table and marks them for the next sync: new and edited rows
 * get status 1, deleted rows status 2 (kept until the sync sends the deletion).
 */
public class ApiAdapter<T extends SyncableDBModel> {

    private final SyncableDbAdapter<T> dbAdapter;

    public ApiAdapter(SyncableDbAdapter<T> dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    /**
     * Stores a new row, gives the model its local id and returns it. A row that breaks a unique
     * constraint throws SQLiteConstraintException.
     */
    public long postItem(T item) {
        // The status is set before add, so the stored row carries it.
        item.setStatus(SyncableDBModel.STATUS_CHANGED);
        return dbAdapter.add(item);
    }

    /** Rewrites the model's row (by its local id); returns the number of rows changed. */
    public int putItem(T item) {
        item.setStatus(SyncableDBModel.STATUS_CHANGED);
        return dbAdapter.update(item);
    }

    public void deleteItem(T item) {
        item.setStatus(SyncableDBModel.STATUS_DELETED);
        // Only the local id reaches the table. Setting the status on the model keeps the caller's
        // copy in step with the row.
        dbAdapter.markDeleted(item.getIdInDatabase());
    }
}
