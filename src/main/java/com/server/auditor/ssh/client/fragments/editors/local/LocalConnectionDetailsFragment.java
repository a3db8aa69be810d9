/*
 * Adds only a factory. All the editing is inherited from LocalConnectionEditorFragment, and the
 * connection is passed the same way.
 */
package com.server.auditor.ssh.client.fragments.editors.local;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * The local terminal editor as the host list and the history open it for a connection.
 */
public class LocalConnectionDetailsFragment extends LocalConnectionEditorFragment {

    public static Fragment newInstance(Connection connection) {
        return withConnection(new LocalConnectionDetailsFragment(), connection);
    }
}
