/*
 * Maps an identity row to and from ContentValues through the SyncableDBModel hook and turns a
 * stored row into the app's Identity. The SSH key is stored only as its local id.
 * convertToIdentity looks the key up through the application-wide key adapter, so each conversion
 * reads the database.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.Identity;

/** A stored identity: a username with a password and/or an SSH key (ssh_key_id). */
public class IdentityDBModel extends SyncableDBModel {

    private String username;
    private String password;
    private String title;
    private Long sshKeyId;
    /**
     * Stored in is_visible. The identities adapter lists identities and checks for repeats only
     * among visible rows.
     */
    private boolean visible;

    public IdentityDBModel(String username, String password, String title, boolean visible) {
        this.username = username;
        this.password = password;
        this.title = title;
        this.visible = visible;
    }

    public IdentityDBModel(ContentValues values) {
        super(values);
        username = values.getAsString("username");
        password = values.getAsString("password");
        title = values.getAsString("title");
        sshKeyId = values.getAsLong("ssh_key_id");
        visible = values.getAsBoolean("is_visible");
    }

    public String getUsername() {
        return username;
    }

    public String getTitle() {
        return title;
    }

    public void setSshKeyId(Long sshKeyId) {
        this.sshKeyId = sshKeyId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The identity with its SSH key loaded from the key table. */
    public Identity convertToIdentity() {
        SshKeyDBModel sshKey = sshKeyId == null ? null
                : AppComponent.getInstance().getSshKeyDBAdapter().getItemByLocalId(sshKeyId);
        Identity identity = new Identity(username, password, sshKey, visible);
        // Carries the local row id into the Identity, since the Identity constructor does not take
        // it.
        identity.setId(idInDatabase);
        identity.setTitle(title);
        return identity;
    }

    @Override
    protected void putFields(ContentValues values) {
        values.put("username", username);
        values.put("password", password);
        values.put("title", title);
        values.put("ssh_key_id", sshKeyId);
        values.put("is_visible", visible);
    }
}
