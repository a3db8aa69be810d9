/*
 * The host editor writes a chain with saveChain and reads it back with
 * getChainHostAppModelByConfigId, keyed by the id of the SSH settings. A chain is kept as one text
 * row. Reading resolves each id to a Host through HostsDBAdapter, and writing turns each Host back
 * into its id.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * The jump-host chains of SSH settings (table chain_hosts: one row per chain, the hosts' local ids
 * comma-separated in order), read as the hosts they go through and written by the host editor.
 */
public class ChainHostRepository {

    private final DatabaseHelper helper;
    private final HostsDBAdapter hostsDBAdapter;

    public ChainHostRepository(DatabaseHelper helper, HostsDBAdapter hostsDBAdapter) {
        this.helper = helper;
        this.hostsDBAdapter = hostsDBAdapter;
    }

    /** The chain stored for the SSH settings with this id, or null when there is none. */
    public ChainingHost getChainHostAppModelByConfigId(Long configId) {
        if (configId == null) {
            return null;
        }
        Cursor cursor = helper.getReadableDatabase().query("chain_hosts", new String[]{"_id", "host_ids"},
                "ssh_config_id = ?", new String[]{String.valueOf(configId)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            List<Host> hosts = new ArrayList<>();
            // Example: "4, 9" gives ids 4 and 9 after trimming, and an empty string gives no ids
            // and so a chain with no hosts. A host that no longer exists is skipped, so "4,9"
            // reads back as just host 4 once host 9 is gone.
            for (String id : TextUtils.split(cursor.getString(1), ",")) {
                Host host = hostsDBAdapter.getApplicationModel(Long.valueOf(id.trim()));
                if (host != null) {
                    hosts.add(host);
                }
            }
            // The chain's id is the row's _id, not the id of the settings.
            return new ChainingHost(cursor.getLong(0), hosts);
        } finally {
            cursor.close();
        }
    }

    /** Stores the chain of the SSH settings with this id in place of any; null or empty removes it. */
    public void saveChain(long configId, ChainingHost chain) {
        String[] config = {String.valueOf(configId)};
        // Deleting first keeps at most one row per settings id, which the reader's moveToFirst
        // relies on.
        helper.getWritableDatabase().delete("chain_hosts", "ssh_config_id = ?", config);
        if (chain != null && !chain.getHostList().isEmpty()) {
            List<String> ids = new ArrayList<>();
            for (Host host : chain.getHostList()) {
                ids.add(String.valueOf(host.getId()));
            }
            ContentValues values = new ContentValues();
            values.put("ssh_config_id", configId);
            values.put("host_ids", TextUtils.join(",", ids));
            helper.getWritableDatabase().insert("chain_hosts", null, values);
        }
    }
}
