/*
 * Maps a snippet row to and from ContentValues through the SyncableDBModel hook and makes it
 * Parcelable. CREATOR reads the parcel into ContentValues and reuses the row constructor. The
 * class has no setters, so its fields stay as they were constructed.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

/** A stored snippet: a titled script, optionally closing the session after it ran. */
public class SnippetDBModel extends SyncableDBModel implements Parcelable {

    private String title;
    private String expression;
    private boolean closeAfterRun;

    public SnippetDBModel(String title, String expression, boolean closeAfterRun) {
        this.title = title;
        this.expression = expression;
        this.closeAfterRun = closeAfterRun;
    }

    public SnippetDBModel(ContentValues values) {
        super(values);
        title = values.getAsString("title");
        expression = values.getAsString("expression");
        // getAsBoolean also accepts the 0 or 1 integer that SQLite stores for a boolean, so the
        // flag survives the round trip through the table.
        closeAfterRun = values.getAsBoolean("close_after_run");
    }

    public String getTitle() {
        return title;
    }

    public String getExpression() {
        return expression;
    }

    public boolean getCloseAfterRunDefault() {
        return closeAfterRun;
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("title", title);
        values.put("expression", expression);
        values.put("close_after_run", closeAfterRun);
    }

    public static final Creator<SnippetDBModel> CREATOR = new Creator<SnippetDBModel>() {
        @Override
        public SnippetDBModel createFromParcel(Parcel in) {
            return new SnippetDBModel(readValues(in));
        }

        @Override
        public SnippetDBModel[] newArray(int size) {
            return new SnippetDBModel[size];
        }
    };
}
