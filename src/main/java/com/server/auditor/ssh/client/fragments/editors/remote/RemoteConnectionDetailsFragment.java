package com.server.auditor.ssh.client.fragments.editors.remote;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * The host editor as the host list, the history and the known hosts open it for a connection.
 */
public class RemoteConnectionDetailsFragment extends RemoteConnectionEditorFragment {

    public static Fragment newInstance(Connection connection) {
        return withConnection(new RemoteConnectionDetailsFragment(), connection);
    }
}
