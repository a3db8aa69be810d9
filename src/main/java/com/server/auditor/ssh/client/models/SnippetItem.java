/*
 * Carries a script with its title and id plus two run options, and can be copied or parcelled. The
 * plain constructor leaves both options false, the one from a stored snippet takes its
 * close-after-run default, and the copy constructor takes everything. The Parcel layout is id,
 * title, script, then the two flags as ints.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;

/** A script that can be run in a session: a stored snippet or a command from the history. */
public class SnippetItem implements Parcelable {

    private long id;
    private String title;
    private String script;
    /**
     * Stays false unless it comes from a stored snippet or a copy; there is no setter.
     */
    private boolean closeAfterRun;
    /** Whether the script is sent with a newline, so that it runs at once. */
    private boolean execute;

    public SnippetItem(String title, String script, long id) {
        this.title = title;
        this.script = script;
        this.id = id;
    }

    public SnippetItem(SnippetDBModel model) {
        this(model.getTitle(), model.getExpression(), model.getIdInDatabase());
        closeAfterRun = model.getCloseAfterRunDefault();
    }

    public SnippetItem(SnippetItem other) {
        this(other.title, other.script, other.id);
        closeAfterRun = other.closeAfterRun;
        // Copies every field, unlike the three-argument constructor, which leaves both flags
        // false.
        execute = other.execute;
    }

    protected SnippetItem(Parcel in) {
        id = in.readLong();
        title = in.readString();
        script = in.readString();
        // Booleans travel as ints, 1 for true; any non-zero value reads back as true.
        closeAfterRun = in.readInt() != 0;
        execute = in.readInt() != 0;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isCloseAfterRun() {
        return closeAfterRun;
    }

    public boolean isExecute() {
        return execute;
    }

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(script);
        dest.writeInt(closeAfterRun ? 1 : 0);
        dest.writeInt(execute ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SnippetItem> CREATOR = new Creator<SnippetItem>() {
        @Override
        public SnippetItem createFromParcel(Parcel in) {
            // Always builds a plain SnippetItem, whatever subclass was written.
            return new SnippetItem(in);
        }

        @Override
        public SnippetItem[] newArray(int size) {
            return new SnippetItem[size];
        }
    };
}
