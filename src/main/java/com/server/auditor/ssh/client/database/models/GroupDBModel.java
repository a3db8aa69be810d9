/*
 * Maps a group row to and from ContentValues through the SyncableDBModel base, which putFields
 * feeds. The settings objects are turned into JSON only when writing. The adapter does the reading
 * and passes the parsed objects and the nested host count into the row constructor. Groups nest
 * through parentGroupId, and the one-argument constructor leaves it null.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A stored group of hosts. Its own SSH and telnet settings, which the hosts in it and in its
 * subgroups inherit, are kept as JSON in ssh_config and telnet_config; null when the group sets none.
 */
public class GroupDBModel extends SyncableDBModel {

    /**
     * Gson instances are thread-safe, so one static instance serves every group.
     */
    private static final Gson GSON = new Gson();

    private String title;
    private Long parentGroupId;
    /**
     * This is not written by putFields; only the row constructor sets it, so a group built in code
     * reports 0.
     */
    private int countAllNestedHosts;
    private SshProperties sshProperties;
    private TelnetProperties telnetProperties;

    public GroupDBModel(String title) {
        this.title = title;
    }

    public GroupDBModel(String title, Long parentGroupId) {
        this.title = title;
        this.parentGroupId = parentGroupId;
    }

    public GroupDBModel(String title, Long parentGroupId, SshProperties sshProperties,
                        TelnetProperties telnetProperties) {
        this(title, parentGroupId);
        this.sshProperties = sshProperties;
        this.telnetProperties = telnetProperties;
    }

    /** A stored row, with the settings the adapter read from its JSON columns. */
    public GroupDBModel(ContentValues values, int countAllNestedHosts, SshProperties sshProperties,
                        TelnetProperties telnetProperties) {
        super(values);
        title = values.getAsString("title");
        // getAsLong returns null for a null column, so a group without a parent keeps null instead
        // of 0.
        parentGroupId = values.getAsLong("parent_group_id");
        this.countAllNestedHosts = countAllNestedHosts;
        this.sshProperties = sshProperties;
        this.telnetProperties = telnetProperties;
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

    public SshProperties getSshProperties() {
        return sshProperties;
    }

    public TelnetProperties getTelnetProperties() {
        return telnetProperties;
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("title", title);
        values.put("parent_group_id", parentGroupId);
        // A null settings object writes SQL null, not the JSON text for null, so a group that sets
        // nothing stays null when read back.
        values.put("ssh_config", sshProperties == null ? null : GSON.toJson(sshProperties));
        values.put("telnet_config", telnetProperties == null ? null : GSON.toJson(telnetProperties));
    }
}
