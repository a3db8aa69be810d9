/*
 * Writes prompt answers into local database rows through the app's adapters, each edit one column
 * plus a changed status. Username and password go through save, which first creates and links an
 * identity when the host lacks one; the passphrase goes straight to the key's row.
 */
package com.server.auditor.ssh.client.session;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SyncableDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;

/**
 * Saves what the user typed at a login prompt with the stored host, marked for sync: the username
 * and password on the host's SSH identity (a hidden one is made when it has none), the passphrase
 * on that identity's key.
 */
final class CredentialStore {

    private CredentialStore() {
    }

    static void saveUsername(Connection connection, String username) {
        // Unlike savePassword, the identity here always comes from the host's own SSH properties.
        save(connection, connection.getSafeSshProperties().getIdentity(), "username", username);
    }

    static void savePassword(Connection connection, Identity identity, String password) {
        save(connection, identity, "password", password);
    }

    /**
     * Does nothing when the host's identity has no stored key.
     */
    static void savePassphrase(Connection connection, String passphrase) {
        Identity identity = connection.getSafeSshProperties().getIdentity();
        if (identity != null && identity.getSshKey() != null) {
            AppComponent.getInstance().getSshKeyDBAdapter()
                    .editByLocalId(identity.getSshKey().getIdInDatabase(), changed("passphrase", passphrase));
        }
    }

    private static void save(Connection connection, Identity identity, String column, String value) {
        AppComponent app = AppComponent.getInstance();
        // With no identity, a new row is posted and the host's ssh_config column is rewritten as
        // JSON of the properties now holding it; without that rewrite the stored host would not
        // point at the new row.
        if (identity == null) {
            IdentityDBModel model = new IdentityDBModel(null, null, null, false);
            app.getIdentityApiAdapter().postItem(model);
            identity = model.convertToIdentity();
            SshProperties ssh = connection.getSafeSshProperties();
            ssh.setIdentity(identity);
            app.getHostsDBAdapter().editByLocalId(connection.getHostId(),
                    changed("ssh_config", new Gson().toJson(ssh)));
        }
        // Runs for both an existing and a newly made identity, editing the row by its id.
        app.getIdentityDBAdapter().editByLocalId(identity.getId(), changed(column, value));
    }

    private static ContentValues changed(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        values.put("status", SyncableDBModel.STATUS_CHANGED);
        return values;
    }
}
