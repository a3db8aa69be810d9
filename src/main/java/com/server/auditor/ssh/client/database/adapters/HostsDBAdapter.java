package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.ArrayList;
import java.util.List;

/** The hosts table; getApplicationModel builds a Host with its group, identities and snippets. */
public class HostsDBAdapter extends SyncableDbAdapter<HostDBModel> {

    private final GroupDBAdapter groupDBAdapter;
    private final IdentityDBAdapter identityDBAdapter;
    private final SnippetDBAdapter snippetDBAdapter;
    private final Gson gson = new Gson();

    public HostsDBAdapter(SQLiteOpenHelper helper, GroupDBAdapter groupDBAdapter,
                          IdentityDBAdapter identityDBAdapter, SnippetDBAdapter snippetDBAdapter) {
        super(helper, "hosts");
        this.groupDBAdapter = groupDBAdapter;
        this.identityDBAdapter = identityDBAdapter;
        this.snippetDBAdapter = snippetDBAdapter;
    }

    @Override
    protected HostDBModel createItem(ContentValues values) {
        return new HostDBModel(values);
    }

    /** The host with this local id, or null if there is none. */
    public Host getApplicationModel(Long id) {
        HostDBModel model = id == null ? null : getItemByLocalId(id);
        return model == null ? null : toHost(model);
    }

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
        return query("group_id = ? AND " + NOT_DELETED, new String[]{String.valueOf(groupId), DELETED});
    }

    private Host toHost(HostDBModel model) {
        SshProperties ssh = load(model.getSshConfig(), SshProperties.class);
        TelnetProperties telnet = load(model.getTelnetConfig(), TelnetProperties.class);
        return new Host(model.getIdInDatabase(), model.getTitle(), model.getAddress(),
                model.getGroupId() == null ? null : groupDBAdapter.getItemByLocalId(model.getGroupId()),
                model.getOsModelType(), model.getBackspaceType(), ssh, telnet);
    }

    private <T extends ConnectionProperties> T load(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        T properties = gson.fromJson(json, type);
        if (properties.getIdentityId() != null) {
            IdentityDBModel identity = identityDBAdapter.getItemByLocalId(properties.getIdentityId());
            properties.setIdentity(identity == null ? null : identity.convertToIdentity());
        }
        if (properties.getStartupSnippetId() != null) {
            SnippetDBModel snippet = snippetDBAdapter.getItemByLocalId(properties.getStartupSnippetId());
            properties.setStartupSnippet(snippet == null ? null : new SnippetItem(snippet));
        }
        return properties;
    }
}
