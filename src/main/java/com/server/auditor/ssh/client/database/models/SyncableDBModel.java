/*
 * Shared base of synced rows. It reads and writes the columns every synced table has and leaves
 * each table's own columns to putFields. toContentValues builds the row for storage, and
 * writeToParcel reuses it and adds the local id. A Parcelable subclass therefore needs only a
 * CREATOR that passes readValues to its ContentValues constructor.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.os.Parcel;

/**
 * A row of a synced table: the local id, the id and update time the server gave it, and the sync
 * status (0 synced, 1 changed, 2 deleted and kept until the next sync).
 */
public abstract class SyncableDBModel {

    public static final int STATUS_CHANGED = 1;
    public static final int STATUS_DELETED = 2;

    protected long idInDatabase;
    protected Long idOnServer;
    protected String updatedAtTime;
    /**
     * New models start as changed, so a row stored from a freshly built model carries the changed
     * status unless setStatus is called first.
     */
    protected int status = STATUS_CHANGED;

    protected SyncableDBModel() {
    }

    /** Reads the common columns of a stored row. */
    protected SyncableDBModel(ContentValues values) {
        Long id = values.getAsLong("_id");
        // A row without _id gives 0, the same local id a model that was never stored has.
        idInDatabase = id == null ? 0 : id;
        idOnServer = values.getAsLong("id_on_server");
        updatedAtTime = values.getAsString("updated_at");
        Integer rowStatus = values.getAsInteger("status");
        // A missing status column falls back to changed, not to 0 (synced).
        status = rowStatus == null ? STATUS_CHANGED : rowStatus;
    }

    public long getIdInDatabase() {
        return idInDatabase;
    }

    public void setIdInDatabase(long idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    public Long getIdOnServer() {
        return idOnServer;
    }

    public void setIdOnServer(Long idOnServer) {
        this.idOnServer = idOnServer;
    }

    public String getUpdatedAtTime() {
        return updatedAtTime;
    }

    public void setUpdatedAtTime(String updatedAtTime) {
        this.updatedAtTime = updatedAtTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The row's columns without the local id, ready for an insert or an update. */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id_on_server", idOnServer);
        values.put("updated_at", updatedAtTime);
        values.put("status", status);
        // Subclass columns go in last, so a subclass putting one of these keys would overwrite the
        // base value.
        putFields(values);
        return values;
    }

    protected abstract void putFields(ContentValues values);

    /** Parcelable subclasses write all columns with the local id and read them back. */
    public void writeToParcel(Parcel dest, int flags) {
        ContentValues values = toContentValues();
        // The local id is added only here, since toContentValues leaves it out for inserts and
        // updates.
        values.put("_id", idInDatabase);
        dest.writeParcelable(values, flags);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Counterpart of writeToParcel: reads the one ContentValues it wrote, using the ContentValues
     * class loader.
     */
    protected static ContentValues readValues(Parcel in) {
        return in.readParcelable(ContentValues.class.getClassLoader());
    }
}
