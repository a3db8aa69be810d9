/*
 * Reads the hosts table as HostDBModel rows and turns them into Host objects through toHost.
 * toHost looks up the host's group and loads its settings through ConnectionPropertiesLoader. The
 * list methods feed the host list, a group's contents and the connection history, and clearHistory
 * resets the history columns in place.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The hosts table; getApplicationModel builds a Host with its group, identities and snippets. */
public class HostsDBAdapter extends SyncableDbAdapter<HostDBModel> {

    private final GroupDBAdapter groupDBAdapter;
    private final ConnectionPropertiesLoader propertiesLoader;

    public HostsDBAdapter(SQLiteOpenHelper helper, GroupDBAdapter groupDBAdapter,
                          IdentityDBAdapter identityDBAdapter, SnippetDBAdapter snippetDBAdapter) {
        super(helper, "hosts");
        this.groupDBAdapter = groupDBAdapter;
        propertiesLoader = new ConnectionPropertiesLoader(identityDBAdapter, snippetDBAdapter);
    }

    @Override
    protected HostDBModel createItem(ContentValues values) {
        return new HostDBModel(values);
    }

    /** The host with this local id, or null if there is none. */
    public Host getApplicationModel(Long id) {
        // A null id returns null before any query is made.
        HostDBModel model = id == null ? null : getItemByLocalId(id);
        return model == null ? null : toHost(model);
    }

    /**
     * Boxes the id and delegates, so callers with a primitive id get the same null when the host
     * is missing.
     */
    public Host getApplicationModel(long id) {
        return getApplicationModel(Long.valueOf(id));
    }

    /** Every host not deleted. */
    public List<Host> getItemsForBaseAdapter() {
        List<Host> hosts = new ArrayList<>();
        for (HostDBModel model : getItemListWhichNotDeleted()) {
            hosts.add(toHost(model));
        }
        return hosts;
    }

    /** The hosts not deleted directly in a group. */
    public List<HostDBModel> getItemsListByGroupId(long groupId) {
        // NOT_DELETED's placeholder takes DELETED, which comes after the group id; hosts in
        // subgroups are not included.
        return query("group_id = ? AND " + NOT_DELETED, new String[]{String.valueOf(groupId), DELETED});
    }

    /**
     * The history: the hosts not deleted that were connected, each as its last connection,
     * newest first (of two in the same second, the later saved host).
     */
    public List<UsedHost> getUsedHosts() {
        // query already orders the rows by _id, and Collections.sort is stable, so hosts with
        // equal dates stay in _id order until the reverse.
        List<HostDBModel> models = query("recent_connection_date IS NOT NULL AND " + NOT_DELETED, new String[]{DELETED});
        Collections.sort(models, (a, b) -> a.getRecentConnectionDate().compareTo(b.getRecentConnectionDate()));
        // Reversing the ascending sort puts the newest first and flips ties too. Example: hosts 3
        // and 7 connected in the same second sort as 3, 7 and come out as 7, 3.
        Collections.reverse(models);
        List<UsedHost> used = new ArrayList<>();
        for (HostDBModel model : models) {
            Host host = toHost(model);
            used.add(new UsedHost(host.getId(), host.getAlias(), host.getHost(), host.getOsModelType(),
                    host.getSshProperties(), host.getTelnetProperties(), model.getRecentConnectionDate()));
        }
        return used;
    }

    /** Empties the history: every host's use counter and connection dates. */
    public void clearHistory() {
        ContentValues values = new ContentValues();
        values.put("use_counter", 0);
        values.putNull("interaction_date");
        values.putNull("recent_connection_date");
        // A null where updates every row, deleted ones included. Status is left as it is, so this
        // change is not marked for sync.
        helper.getWritableDatabase().update(table, values, null, null);
    }

    private Host toHost(HostDBModel model) {
        GroupDBModel group = model.getGroupId() == null ? null : groupDBAdapter.getItemByLocalId(model.getGroupId());
        // A host with local settings becomes a local Host: its address, OS, backspace type, SSH
        // and telnet columns are not read.
        if (model.getLocalConfig() != null) {
            return new Host(model.getIdInDatabase(), model.getTitle(), group,
                    propertiesLoader.load(model.getLocalConfig(), LocalProperties.class));
        }
        SshProperties ssh = propertiesLoader.load(model.getSshConfig(), SshProperties.class);
        TelnetProperties telnet = propertiesLoader.load(model.getTelnetConfig(), TelnetProperties.class);
        if (ssh != null) {
            // The SSH settings carry the host's local id. With no SSH column, ssh stays null and
            // nothing is set.
            ssh.setDbId(model.getIdInDatabase());
        }
        return new Host(model.getIdInDatabase(), model.getTitle(), model.getAddress(),
                group, model.getOsModelType(), model.getBackspaceType(), ssh, telnet);
    }
}
