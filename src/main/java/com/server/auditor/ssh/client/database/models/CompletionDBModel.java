/*
 * Holds one command-history row and maps it to and from ContentValues. It is not a synced model,
 * so it has no status column. The id is read from _id, but toContentValues leaves it out, so
 * inserting the values lets the table assign an id.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A command from the typed history, with how often it was used and when it was stored
 * (updated_at, in milliseconds). Two completions are equal when their commands are.
 */
public class CompletionDBModel {

    private long id;
    private String command;
    /**
     * The counter starts at 0 for a command built in code. The ContentValues constructor
     * overwrites it with the stored count.
     */
    private Integer useCounter = 0;
    private long updated;

    public CompletionDBModel(String command, long id) {
        this.command = command;
        this.id = id;
    }

    public CompletionDBModel(ContentValues values) {
        id = values.getAsLong("_id");
        command = values.getAsString("command");
        useCounter = values.getAsInteger("use_counter");
        updated = values.getAsLong("updated_at");
    }

    public long getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public Integer getUseCounter() {
        return useCounter;
    }

    public void setUseCounter(Integer useCounter) {
        this.useCounter = useCounter;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("command", command);
        values.put("use_counter", useCounter);
        values.put("updated_at", updated);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash use only the command, so a set or map holds one entry per command
        // whatever the id or counter.
        return o instanceof CompletionDBModel && command.equals(((CompletionDBModel) o).command);
    }

    @Override
    public int hashCode() {
        return command.hashCode();
    }
}
