/*
 * Plain holder of login credentials; only the id and title can change after construction.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/** The credentials a connection logs in with: a username, a password and/or an SSH key. */
public class Identity {

    /**
     * Zero until setId is called. ConnectionProperties.setIdentity copies this value as its
     * identity id, so it must be set before the identity is attached.
     */
    private long id;
    private String title;
    private String username;
    private String password;
    private SshKeyDBModel sshKey;
    private boolean visible;

    /**
     * Leaves every field empty and the identity not visible.
     */
    public Identity() {
    }

    public Identity(String username, String password, SshKeyDBModel sshKey, boolean visible) {
        this.username = username;
        this.password = password;
        this.sshKey = sshKey;
        this.visible = visible;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public SshKeyDBModel getSshKey() {
        return sshKey;
    }

    /** Shown in the keychain; identities made inside a host's settings are not. */
    public boolean isVisible() {
        return visible;
    }
}
