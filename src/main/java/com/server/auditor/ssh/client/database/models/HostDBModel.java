/*
 * Maps a host row to and from ContentValues through SyncableDBModel's putFields hook, and the row
 * constructor reads every column back. Unlike groups, the settings are kept as JSON strings: the
 * constructors serialize the given objects once, and the getters hand the raw JSON to callers to
 * parse. The SSH/telnet constructor and the local-terminal constructor fill separate config
 * columns, and hasSshConfig tells the kinds apart by whether ssh_config is null. Usage counts and
 * dates change through setters and reach the table on the next write of this model.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.valmenex.terminal.transport.core.types.OsType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A stored host. Its SSH and telnet settings are kept as JSON in ssh_config and telnet_config; a
 * host without SSH settings has a null ssh_config. A local terminal keeps its settings in local_config
 * instead. os_name is the OsType name of the system found on the host.
 */
public class HostDBModel extends SyncableDBModel {

    private String title;
    private String address;
    private Long groupId;
    /**
     * The name is kept as text, so an unrecognized stored name falls back to OsType.Unknown in
     * getOsModelType instead of failing.
     */
    private String osName;
    /**
     * The value is boxed so that a null column stays null instead of becoming false.
     */
    private Boolean backspaceType;
    private int useCounter;
    private String interactionDate;
    private String recentConnectionDate;
    private String sshConfig;
    private String telnetConfig;
    private String localConfig;

    public HostDBModel(String title, String address, Long groupId, Boolean backspaceType,
                       SshProperties ssh, TelnetProperties telnet) {
        this.title = title;
        this.address = address;
        this.groupId = groupId;
        this.backspaceType = backspaceType;
        Gson gson = new Gson();
        // Null settings leave the column null, which hasSshConfig reads as a host without SSH.
        sshConfig = ssh == null ? null : gson.toJson(ssh);
        telnetConfig = telnet == null ? null : gson.toJson(telnet);
    }

    /** A local terminal. */
    public HostDBModel(String title, Long groupId, LocalProperties local) {
        this.title = title;
        this.groupId = groupId;
        // For a local terminal, address, ssh_config and telnet_config stay null, so hasSshConfig
        // returns false.
        localConfig = new Gson().toJson(local);
    }

    public HostDBModel(ContentValues values) {
        super(values);
        title = values.getAsString("title");
        address = values.getAsString("address");
        groupId = values.getAsLong("group_id");
        osName = values.getAsString("os_name");
        backspaceType = values.getAsBoolean("backspace_type");
        Integer counter = values.getAsInteger("use_counter");
        // A null use_counter reads as 0, because the field is a primitive int.
        useCounter = counter == null ? 0 : counter;
        interactionDate = values.getAsString("interaction_date");
        recentConnectionDate = values.getAsString("recent_connection_date");
        sshConfig = values.getAsString("ssh_config");
        telnetConfig = values.getAsString("telnet_config");
        localConfig = values.getAsString("local_config");
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public Long getGroupId() {
        return groupId;
    }

    /** The system found on the host when it was last connected, Unknown before that. */
    public OsType getOsModelType() {
        // This is a linear match on enum names. Enum valueOf would throw on a null or unknown
        // name, while this loop returns Unknown for both.
        for (OsType type : OsType.values()) {
            if (type.name().equals(osName)) {
                return type;
            }
        }
        return OsType.Unknown;
    }

    public Boolean getBackspaceType() {
        return backspaceType;
    }

    public int getUseCounter() {
        return useCounter;
    }

    public void setUseCounter(int useCounter) {
        this.useCounter = useCounter;
    }

    public void setInteractionDate(String interactionDate) {
        this.interactionDate = interactionDate;
    }

    public String getRecentConnectionDate() {
        return recentConnectionDate;
    }

    public void setRecentConnectionDate(String recentConnectionDate) {
        this.recentConnectionDate = recentConnectionDate;
    }

    public String getSshConfig() {
        return sshConfig;
    }

    public String getTelnetConfig() {
        return telnetConfig;
    }

    public String getLocalConfig() {
        return localConfig;
    }

    public boolean hasSshConfig() {
        return sshConfig != null;
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("title", title);
        values.put("address", address);
        values.put("group_id", groupId);
        // os_name is written back as it was read; apart from the row constructor, nothing in this
        // class sets it.
        values.put("os_name", osName);
        values.put("backspace_type", backspaceType);
        values.put("use_counter", useCounter);
        values.put("interaction_date", interactionDate);
        values.put("recent_connection_date", recentConnectionDate);
        values.put("ssh_config", sshConfig);
        values.put("telnet_config", telnetConfig);
        values.put("local_config", localConfig);
    }
}
