/*
 * Maps a port knocking row to and from ContentValues through the SyncableDBModel hook and makes it
 * Parcelable. CREATOR rebuilds a model by reading the parcel into ContentValues with the inherited
 * readValues and passing them to the row constructor, so a parcel is read back through the same
 * path as a database row.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/** A stored port knocking sequence (expression) for a host. */
public class PortKnockingDBModel extends SyncableDBModel implements Parcelable {

    private String title;
    private String expression;
    /**
     * The value is boxed so it can stay null until setHostId links the sequence to a host's row.
     */
    private Long hostId;

    public PortKnockingDBModel(String title, String expression, Long hostId) {
        this.title = title;
        this.expression = expression;
        this.hostId = hostId;
    }

    public PortKnockingDBModel(ContentValues values) {
        super(values);
        title = values.getAsString("title");
        expression = values.getAsString("expression");
        hostId = values.getAsLong("host_id");
    }

    public String getTitle() {
        return title;
    }

    public String getExpression() {
        return expression;
    }

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("title", title);
        values.put("expression", expression);
        values.put("host_id", hostId);
    }

    public static final Creator<PortKnockingDBModel> CREATOR = new Creator<PortKnockingDBModel>() {
        @Override
        public PortKnockingDBModel createFromParcel(Parcel in) {
            // Reuses the row constructor, so the fields come back in the same form putFields
            // writes them.
            return new PortKnockingDBModel(readValues(in));
        }

        @Override
        public PortKnockingDBModel[] newArray(int size) {
            return new PortKnockingDBModel[size];
        }
    };
}
