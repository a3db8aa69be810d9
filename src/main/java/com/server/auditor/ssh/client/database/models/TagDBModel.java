/*
 * Maps a tag row's title column to and from ContentValues on top of the shared sync columns. It
 * also gives tags an order by title and shows the title as their text in lists.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.support.annotation.NonNull;

/** A tag; tags sort by title. The selected flag is screen state and is not stored. */
public class TagDBModel extends SyncableDBModel implements Comparable<TagDBModel> {

    private String title;
    private boolean selected;

    public TagDBModel(String title) {
        this.title = title;
    }

    public TagDBModel(ContentValues values) {
        super(values);
        title = values.getAsString("title");
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(@NonNull TagDBModel other) {
        // Plain String order, which is case-sensitive: "Zeta" sorts before "alpha". Both titles
        // must be non-null.
        return title.compareTo(other.title);
    }

    @Override
    public String toString() {
        // Returns only the title, so adapters that show items through toString display the tag's
        // name.
        return title;
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("title", title);
    }
}
