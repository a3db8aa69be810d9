/*
 * Reuses the host editor for a terminal on the device. onCreate reads the connection from the
 * arguments and copies its alias, backspace type, group and tags into the shared edit model.
 * setupEditor hides the address, SSH, telnet and backspace editors and shows the local section,
 * which onViewCreated then fills. save turns the screen into a HostDBModel with local settings and
 * hands it to RemoteConnectionEditorFragment.storeHost, which stores the row and its tag links.
 */
package com.server.auditor.ssh.client.fragments.editors.local;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.editors.remote.RemoteConnectionEditorFragment;
import com.server.auditor.ssh.client.fragments.hostedit.HostEditBaseFragment;
import com.server.auditor.ssh.client.fragments.hostedit.properties.ConnectionPropertiesEditor;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;

/**
 * The editor of a terminal on the device's own shell: alias, group, tags, charset, font
 * and colours, startup snippet. Save stores it as a host with local settings and goes back.
 */
public class LocalConnectionEditorFragment extends HostEditBaseFragment {

    private Connection connection;
    private LocalProperties localProperties;
    private ConnectionPropertiesEditor<LocalProperties> localEditor;

    public static Fragment newInstance(Connection connection) {
        return withConnection(new LocalConnectionEditorFragment(), connection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No arguments, or no connection in them, means a new terminal.
        connection = getArguments() == null ? null : (Connection) getArguments().getParcelable("connection_bundle");
        localProperties = connection == null || connection.getLocalProperties() == null
                ? new LocalProperties() : connection.getLocalProperties();
        if (connection != null) {
            hostEditModel.alias = connection.getAlias();
            hostEditModel.backspaceType = connection.getBackspaceType();
            hostEditModel.group = ((Host) connection).getGroup();
            hostEditModel.tags = TagsEditorLayout.getTagsForConnection(connection);
        }
    }

    @Override
    public int getTitleResId() {
        return connection != null ? R.string.edit_local_terminal : R.string.new_local_terminal;
    }

    @Override
    protected void setupEditor(View root) {
        root.findViewById(R.id.hostname_editor_layout).setVisibility(View.GONE);
        root.findViewById(R.id.ssh_layout).setVisibility(View.GONE);
        root.findViewById(R.id.telnet_layout).setVisibility(View.GONE);
        root.findViewById(R.id.backspace_type_editor_layout).setVisibility(View.GONE);
        View localLayout = root.findViewById(R.id.local_layout);
        localLayout.setVisibility(View.VISIBLE);
        // A local terminal takes nothing from its group.
        localEditor = new ConnectionPropertiesEditor<>(getFragmentManager(), null, localLayout, 0);
        setAlias(hostEditModel.alias);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on localEditor having already been made in setupEditor.
        localEditor.setProperties(localProperties);
        localEditor.refresh();
    }

    @Override
    public void onViewReady() {
    }

    @Override
    public boolean isSaveEnabled() {
        return true;
    }

    @Override
    protected void save() {
        // An empty alias is stored as null rather than as an empty string.
        HostDBModel model = new HostDBModel(TextUtils.isEmpty(getAlias()) ? null : getAlias(),
                getGroup() == null ? null : getGroup().getIdInDatabase(), localEditor.getProperties());
        // Only a connection whose class is exactly Host is a stored row to rewrite. Anything else,
        // or no connection at all, is stored as a new host with id 0.
        RemoteConnectionEditorFragment.storeHost(connection != null && connection.getClass() == Host.class
                ? connection.getId() : 0, model, tagsEditor.getTagsList());
        // Sync and going back happen only after the host and its tag links are stored.
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        getFragmentManager().popBackStack();
    }
}
