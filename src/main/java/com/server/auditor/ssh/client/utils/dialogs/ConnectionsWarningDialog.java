/*
 * Fills a dialog builder, supplied by the caller, with warnings about connections. Every method
 * sets the title and message on that same builder and returns it for chaining, so a later call
 * replaces an earlier call's text. createBuilder lists, one per line, the connections that use a
 * key.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

/**
 * Warns before an action that affects connections: logging out or reloading the data closes the
 * open ones, and deleting a key breaks the hosts that use it. The caller adds the buttons.
 */
public class ConnectionsWarningDialog {

    /**
     * Shared by all three methods; nothing here creates a new builder.
     */
    private final AlertDialog.Builder builder;

    public ConnectionsWarningDialog(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    /**
     * The builder with the warning that open connections will be closed.
     */
    public AlertDialog.Builder getBuilder() {
        return builder.setTitle(R.string.connections_warning_title)
                .setMessage(R.string.connections_warning_message);
    }

    /**
     * The same warning with an extra view (such as an option) under it.
     */
    public AlertDialog.Builder setView(View view) {
        // Calls getBuilder first, so the view always appears under the warning text.
        return getBuilder().setView(view);
    }

    /**
     * The warning that the key is used by these connections, named by alias or else by address.
     */
    public AlertDialog.Builder createBuilder(String keyLabel, List<Connection> connections) {
        StringBuilder names = new StringBuilder();
        for (Connection connection : connections) {
            String alias = connection.getAlias();
            // A null or empty alias falls back to the host address.
            names.append("\n").append(alias == null || alias.isEmpty() ? connection.getHost() : alias);
        }
        // The key label fills the format argument of the string resource, and the names follow the
        // formatted text.
        return builder.setTitle(R.string.connections_warning_title)
                .setMessage(builder.getContext().getString(R.string.key_used_by_connections, keyLabel) + names);
    }
}
