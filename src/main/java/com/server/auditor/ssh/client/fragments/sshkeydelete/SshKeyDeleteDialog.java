/*
 * Deletes an SSH key through the API adapter, with a warning first when remote hosts use it.
 * deleteSshKey finds the hosts whose identity references the key. If there are any, it shows a
 * warning dialog built from the shared builder, with both buttons routed through
 * KeyDeleteClickListener back to onDeleteConfirmed; otherwise it deletes the key at once. A
 * DeleteListener must be set before any deletion that asks for notification.
 */
package com.server.auditor.ssh.client.fragments.sshkeydelete;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.keymanager.SshKeyModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsWarningDialog;

import java.util.ArrayList;
import java.util.List;

public class SshKeyDeleteDialog {

    public static interface DeleteListener {
        public void onKeyDeleted();
    }

    private SshKeyDBAdapter sshKeyDbAdapter;
    private SshKeyApiAdapter sshKeyApiAdapter;

    private AlertDialog.Builder dialogBuilder;
    private DeleteListener listener;

    public SshKeyDeleteDialog(AlertDialog.Builder builder) {
        AppComponent component = AppComponent.getInstance();

        sshKeyDbAdapter = component.getSshKeyDBAdapter();
        sshKeyApiAdapter = component.getSshKeyApiAdapter();
        dialogBuilder = builder;
    }

    /**
     * Groups every remote host by the database id of its identity's key, then returns just the
     * group for keyId. The result is null when no host uses that key.
     */
    private List<Connection> findConnectionsByKeyId(int keyId) {
        List<Host> connections = AppComponent.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        SparseArray<List<Connection>> keyIdToConnections = new SparseArray<>();
        for (Host host : connections) {
            Identity identity = null;
            if (host.getHostType() == HostType.remote) {
                identity = host.getSafeSshProperties().getIdentity();
            }

            if (identity != null && identity.getSshKey() != null) {
                // The long database id is cast to int to serve as the SparseArray key.
                int itemIdInDatabase = (int) identity.getSshKey().getIdInDatabase();
                List<Connection> connectionsList = keyIdToConnections.get(itemIdInDatabase);
                if (connectionsList == null) {
                    connectionsList = new ArrayList<>();
                    keyIdToConnections.put(itemIdInDatabase, connectionsList);
                }
                connectionsList.add(host);
            }
        }

        return keyIdToConnections.get(keyId);
    }

    public DeleteListener getListener() {
        return listener;
    }

    public void deleteKeyById(long keyId, boolean allowNotify) {
        // The API adapter receives the key row loaded by its local id.
        sshKeyApiAdapter.deleteItem(sshKeyDbAdapter.getItemByLocalId(keyId));
        if (allowNotify) {
            // The listener must have been set with setListener before any call with allowNotify
            // true.
            listener.onKeyDeleted();
        }
    }

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }

    final void onDeleteConfirmed(SshKeyModel sshKey, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Confirming from the warning dialog always notifies, whatever allowNotify the
                // original caller passed.
                deleteKeyById(sshKey.getId(), true);
                break;
        }

        // Cancel also reaches here, so the dialog closes without any deletion.
        dialog.cancel();
        dialog.dismiss();
    }

    public void deleteSshKey(SshKeyModel sshKey, boolean allowNotify) {
        if (sshKey == null) {
            throw new IllegalArgumentException("I can not delete null ssh key");
        }

        List<Connection> connections = findConnectionsByKeyId(sshKey.getId());
        // A null or empty host list both mean that nothing uses the key.
        boolean hasAssociatedConnections = connections != null && !connections.isEmpty();

        if (hasAssociatedConnections) {
            ConnectionsWarningDialog connectionsWarningDialog = new ConnectionsWarningDialog(dialogBuilder);
            KeyDeleteClickListener keyDeleteClickListener = new KeyDeleteClickListener(this, sshKey);
            connectionsWarningDialog
                    .createBuilder(sshKey.getLabel(), connections)
                    .setPositiveButton(R.string.ok, keyDeleteClickListener)
                    .setNegativeButton(R.string.cancel, keyDeleteClickListener)
                    .create()
                    .show();
        } else {
            deleteKeyById(sshKey.getId(), allowNotify);
        }
    }
}
