/*
 * Reuses the host editor for SSH and telnet hosts. onCreate copies the passed connection into the
 * shared edit model. setupEditor wires the address field to the SSH section and to address
 * parsing, and onViewReady gives the SSH section the address entered so far. save checks the
 * address, builds a HostDBModel, stores it with its tags through storeHost and saves the jump-host
 * chain under the returned id. It then starts a full sync and goes back. storeHost is static and
 * public, and the local terminal editor stores its hosts through it too.
 */
package com.server.auditor.ssh.client.fragments.editors.remote;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.fragments.hostedit.HostEditBaseFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.widget.editors.HostnameEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor of an SSH and/or telnet host: a new one (SSH open), a stored host, or a connection
 * not stored (a history entry), which is saved as a new host. Save refuses an empty or malformed
 * address; it stores the host with the open sections' settings, its tags and its jump-host chain,
 * marked for sync, and goes back.
 */
public class RemoteConnectionEditorFragment extends HostEditBaseFragment {

    /**
     * Columns a rewrite must not touch. storeHost removes them from the new values, so the stored
     * server id, update time, OS name, use counter and dates stay as they are.
     */
    private static final String[] KEPT_COLUMNS = {"id_on_server", "updated_at", "os_name", "use_counter",
            "interaction_date", "recent_connection_date"};

    private Connection connection;
    private HostnameEditorLayout hostnameEditor;

    public static Fragment newInstance(Connection connection) {
        return withConnection(new RemoteConnectionEditorFragment(), connection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connection = getArguments() == null ? null : (Connection) getArguments().getParcelable("connection_bundle");
        // A new host starts with empty SSH settings and takes nothing else from a connection.
        if (connection == null) {
            hostEditModel.sshProperties = new SshProperties();
            return;
        }
        hostEditModel.alias = connection.getAlias();
        hostEditModel.backspaceType = connection.getBackspaceType();
        hostEditModel.sshProperties = connection.getSshProperties();
        hostEditModel.telnetProperties = connection.getTelnetProperties();
        if (connection instanceof Host) {
            hostEditModel.group = ((Host) connection).getGroup();
        }
        // Tags and the chain are loaded only for a stored host, because a history entry has no
        // rows of its own to read them from.
        if (getStoredId() > 0) {
            hostEditModel.tags = TagsEditorLayout.getTagsForConnection(connection);
            hostEditModel.chainingHost = AppComponent.getInstance().getChainHostRepository()
                    .getChainHostAppModelByConfigId(getStoredId());
        }
    }

    /** The local id of the stored host edited, 0 for a new one. */
    private long getStoredId() {
        // Only an exact Host counts as stored. A subclass of Host, or any other connection, is
        // saved as a new host.
        return connection != null && connection.getClass() == Host.class ? connection.getId() : 0;
    }

    @Override
    public int getTitleResId() {
        return getStoredId() > 0 ? R.string.edit_host : R.string.new_host;
    }

    @Override
    protected void setupEditor(View root) {
        hostnameEditor = (HostnameEditorLayout) root.findViewById(R.id.hostname_editor_layout);
        hostnameEditor.setFragmentManager(getFragmentManager());
        hostnameEditor.setOnChainStateChangedListener((valid, hostname) -> {
            // The SSH section is made after this, so the address typed first reaches it in onViewReady.
            if (sshEditor != null) {
                // For a stored host the host itself goes along with the address; otherwise null is
                // passed.
                sshEditor.setChainTarget(hostname, getStoredId() > 0 ? (Host) connection : null);
            }
            ActivityCompat.invalidateOptionsMenu(getActivity());
        });
        hostnameEditor.setOnUriParsed(found -> {
            hostnameEditor.setHostname(found.getHost());
            // A parsed alias is used only while the alias field is still empty.
            if (TextUtils.isEmpty(getAlias())) {
                setAlias(found.getAlias());
            }
            // The parsed port replaces the SSH port in the edit model, and refresh shows it in the
            // section.
            hostEditModel.sshProperties.setPort(found.getSafeSshProperties().getPort());
            sshEditor.refresh();
        });
        if (connection != null) {
            hostnameEditor.setHostname(connection.getHost());
        }
        setAlias(hostEditModel.alias);
    }

    @Override
    public void onViewReady() {
        sshEditor.setChainTarget(hostnameEditor.getHostname(), getStoredId() > 0 ? (Host) connection : null);
    }

    @Override
    public boolean isSaveEnabled() {
        // False until setupEditor has made the address editor, and false while the address is
        // empty.
        return hostnameEditor != null && !TextUtils.isEmpty(hostnameEditor.getHostname());
    }

    @Override
    protected void save() {
        // validate decides whether the address is well formed; save simply stops when it fails.
        if (!hostnameEditor.validate()) {
            return;
        }
        // A closed section stores null settings.
        SshProperties ssh = sshEditor.isExpanded() ? sshEditor.getProperties() : null;
        TelnetProperties telnet = telnetEditor.isExpanded() ? telnetEditor.getProperties() : null;
        HostDBModel model = new HostDBModel(TextUtils.isEmpty(getAlias()) ? null : getAlias(),
                hostnameEditor.getHostname().trim(), getGroup() == null ? null : getGroup().getIdInDatabase(),
                hostEditModel.backspaceType, ssh, telnet);
        long id = storeHost(getStoredId(), model, tagsEditor.getTagsList());
        // With the SSH section closed, null is passed instead of the chosen jump host.
        AppComponent.getInstance().getChainHostRepository().saveChain(id, ssh == null ? null : hostEditModel.chainingHost);
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        getFragmentManager().popBackStack();
    }

    /**
     * Stores a new host (id 0) or rewrites a stored one (its server id, use count and dates stay),
     * marked for sync, and links it to exactly these tags. Returns the host's local id.
     */
    public static long storeHost(long id, HostDBModel model, List<TagDBModel> tags) {
        HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
        // An id above 0 rewrites that row in place. Any other id posts a new row and takes the new
        // local id from postItem.
        if (id > 0) {
            ContentValues values = model.toContentValues();
            for (String column : KEPT_COLUMNS) {
                values.remove(column);
            }
            hostsDBAdapter.editByLocalId(id, values);
        } else {
            id = new ApiAdapter<>(hostsDBAdapter).postItem(model);
        }
        TagHostDBAdapter tagHostDBAdapter = AppComponent.getInstance().getTagHostDBAdapter();
        List<Long> tagIds = new ArrayList<>();
        for (TagDBModel tag : tags) {
            tagIds.add(tag.getIdInDatabase());
        }
        // Brings the links in line with the wanted tags, skipping links already deleted (status
        // 2). Each stored link whose tag is wanted is kept and crossed off the list, and the rest
        // are deleted. Example: wanted tags 3 and 5, stored links to 5 and 7: the link to 7 is
        // deleted, the link to 5 is kept, and 3 is left over.
        for (TagHostDBModel link : tagHostDBAdapter.getItemList("host_id = " + id + " AND status != 2")) {
            // getTagId returns a long, so it is boxed and removed by value, not by index. Only one
            // copy is crossed off per link, so a tag listed twice would get a second link posted.
            if (!tagIds.remove(link.getTagId())) {
                new ApiAdapter<>(tagHostDBAdapter).deleteItem(link);
            }
        }
        // Tags left in the list have no link yet, and each gets one for this host's local id.
        for (Long tagId : tagIds) {
            new ApiAdapter<>(tagHostDBAdapter).postItem(new TagHostDBModel(tagId, id));
        }
        return id;
    }
}
