package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

public class GroupDBModel extends SyncableDBModel {

    private String title;
    private Long parentGroupId;
    private int countAllNestedHosts;

    public GroupDBModel(String title) {
        this.title = title;
    }

    public GroupDBModel(String title, Long parentGroupId) {
        this.title = title;
        this.parentGroupId = parentGroupId;
    }

    public GroupDBModel(ContentValues values, int countAllNestedHosts) {
        super(values);
        title = values.getAsString("title");
        parentGroupId = values.getAsLong("parent_group_id");
        this.countAllNestedHosts = countAllNestedHosts;
    }

    public String getTitle() {
        return title;
    }

    public Long getParentGroupId() {
        return parentGroupId;
    }

    /** Hosts not deleted in this group and all its subgroups, counted when the row was read. */
    public int getCountAllNestedHosts() {
        return countAllNestedHosts;
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("title", title);
        values.put("parent_group_id", parentGroupId);
    }
}
