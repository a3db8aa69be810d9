/*
 * Shared by GroupDBAdapter and HostsDBAdapter to turn a settings column into a properties object.
 * Gson fills the plain fields from the JSON. The identity and startup snippet ids in it are then
 * replaced by the objects read from their own tables.
 */
package com.server.auditor.ssh.client.database.adapters;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

/**
 * Reads the SSH or telnet settings stored as JSON with a host or a group, with the identity and
 * the startup snippet they name by local id.
 */
class ConnectionPropertiesLoader {

    private final IdentityDBAdapter identityDBAdapter;
    private final SnippetDBAdapter snippetDBAdapter;
    private final Gson gson = new Gson();

    ConnectionPropertiesLoader(IdentityDBAdapter identityDBAdapter, SnippetDBAdapter snippetDBAdapter) {
        this.identityDBAdapter = identityDBAdapter;
        this.snippetDBAdapter = snippetDBAdapter;
    }

    <T extends ConnectionProperties> T load(String json, Class<T> type) {
        // A null column means the host or group has no settings of this kind, and null is passed
        // on.
        if (json == null) {
            return null;
        }
        T properties = gson.fromJson(json, type);
        if (properties.getIdentityId() != null) {
            IdentityDBModel identity = identityDBAdapter.getItemByLocalId(properties.getIdentityId());
            // An id whose row is gone leaves the identity null instead of failing; the snippet
            // below is handled the same way.
            properties.setIdentity(identity == null ? null : identity.convertToIdentity());
        }
        if (properties.getStartupSnippetId() != null) {
            SnippetDBModel snippet = snippetDBAdapter.getItemByLocalId(properties.getStartupSnippetId());
            properties.setStartupSnippet(snippet == null ? null : new SnippetItem(snippet));
        }
        return properties;
    }
}
