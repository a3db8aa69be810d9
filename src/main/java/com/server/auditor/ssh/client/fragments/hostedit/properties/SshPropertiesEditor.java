/*
 * Extends the shared section editor by adding extra rows to each stage. setProperties passes the
 * same SshProperties to the mosh, agent forwarding, variables and proxy rows. refresh fills
 * identity, variables and proxy before the shared rows, and showInherited adds the group's
 * identity and proxy. getProperties writes the login back through saveIdentity, which may write to
 * the identity tables, while setChainingHost and setChainTarget feed the chain row on their own.
 */
package com.server.auditor.ssh.client.fragments.hostedit.properties;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SyncableDBModel;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.hosts.HostConfigurator;
import com.server.auditor.ssh.client.widget.editors.AgentForwardingEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ChainingHostsEditorLayout;
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout;
import com.server.auditor.ssh.client.widget.editors.IdentityEditorLayout;
import com.server.auditor.ssh.client.widget.editors.MoshEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ProxyEditorLayout;

/**
 * The SSH section of an editor: besides the common rows, the login (kept as a hidden identity of
 * the host or group, or the keychain identity it already names while unchanged), mosh, agent
 * forwarding, environment variables, proxy, and the jump hosts the connection goes through.
 */
public class SshPropertiesEditor extends ConnectionPropertiesEditor<SshProperties> {

    private final IdentityEditorLayout identityEditor;
    private final MoshEditorLayout moshEditor;
    private final AgentForwardingEditorLayout agentForwardingEditor;
    private final EnvironmentVariablesEditorLayout variablesEditor;
    private final ProxyEditorLayout proxyEditor;
    private final ChainingHostsEditorLayout chainingEditor;

    public SshPropertiesEditor(Context context, FragmentManager fragmentManager, GroupDBModel group, View root) {
        // The section and port field are those of the SSH block, and the other rows are looked up
        // inside the same section after super returns.
        super(fragmentManager, group, root.findViewById(R.id.expandable_ssh), R.id.ssh_port_edit_text);
        identityEditor = (IdentityEditorLayout) section.findViewById(R.id.identity_editor_layout);
        moshEditor = (MoshEditorLayout) section.findViewById(R.id.mosh_editor_layout);
        agentForwardingEditor = (AgentForwardingEditorLayout) section.findViewById(R.id.agent_forwarding_editor_layout);
        variablesEditor = (EnvironmentVariablesEditorLayout) section.findViewById(R.id.env_variables_editor_layout);
        proxyEditor = (ProxyEditorLayout) section.findViewById(R.id.proxy_editor_layout);
        chainingEditor = (ChainingHostsEditorLayout) section.findViewById(R.id.chaining_hosts_editor_layout);
        chainingEditor.setFragmentManager(fragmentManager);
        variablesEditor.setFragmentManager(fragmentManager);
        proxyEditor.setFragmentManagerAndGroup(fragmentManager, group);
    }

    @Override
    public void setGroup(GroupDBModel group) {
        // The proxy row gets the new group before super.setGroup, which runs the overridden
        // showInherited and so calls setMergeProxy.
        proxyEditor.setFragmentManagerAndGroup(fragmentManager, group);
        super.setGroup(group);
    }

    @Override
    public void setProperties(SshProperties properties) {
        super.setProperties(properties);
        moshEditor.setConfig(properties);
        agentForwardingEditor.setConfig(properties);
        variablesEditor.setConfig(properties);
        proxyEditor.setConfig(properties);
    }

    @Override
    public void refresh() {
        identityEditor.setIdentity(properties.getIdentity());
        variablesEditor.setVariables(properties.getEnvironmentVariables());
        proxyEditor.setProxy(properties.getProxy(), false, false);
        // super.refresh ends in showInherited, so the group's identity and proxy are applied after
        // the host's own values.
        super.refresh();
    }

    @Override
    protected void showInherited() {
        super.showInherited();
        // Here the group's settings come from HostConfigurator, not from properties.getGroupConfig
        // as in the shared rows.
        SshProperties inherited = group == null ? null : HostConfigurator.getGroupConfig(group.getIdInDatabase());
        identityEditor.init(fragmentManager, inherited == null ? null : inherited.getIdentity());
        proxyEditor.setMergeProxy(inherited == null ? null : inherited.getProxy());
    }

    /** The jump hosts are shown; they are chosen in the chain editor. */
    public void setChainingHost(ChainingHost chainingHost) {
        chainingEditor.setChainingHost(chainingHost);
    }

    /**
     * The address the chain leads to, as typed (the chain editor opens only when there is one),
     * and the edited host, left out of the hosts to jump through (null for a new host).
     */
    public void setChainTarget(String hostname, Host editedHost) {
        chainingEditor.setHost(hostname);
        chainingEditor.setEditedHost(editedHost);
    }

    /** The settings with the typed port, login and agent forwarding written into them. */
    @Override
    public SshProperties getProperties() {
        super.getProperties();
        // Agent forwarding is read from its row; super has already written the port.
        agentForwardingEditor.updateConfig();
        properties.setIdentity(saveIdentity(properties.getIdentity(), identityEditor.getIdentity()));
        return properties;
    }

    /** No login typed: none; unchanged: the same identity; else the hidden one updated or made. */
    private static Identity saveIdentity(Identity old, Identity typed) {
        Long keyId = keyId(typed);
        // Empty username, empty password and no key means the login is cleared, and the host keeps
        // no identity.
        if (TextUtils.isEmpty(typed.getUsername()) && TextUtils.isEmpty(typed.getPassword()) && keyId == null) {
            return null;
        }
        // The same username, password and key id keeps the old object and writes nothing. For
        // example, user root with key 5 both times returns old, and two null key ids also count as
        // equal.
        if (old != null && TextUtils.equals(old.getUsername(), typed.getUsername())
                && TextUtils.equals(old.getPassword(), typed.getPassword())
                && (keyId == null ? keyId(old) == null : keyId.equals(keyId(old)))) {
            return old;
        }
        AppComponent app = AppComponent.getInstance();
        // A hidden identity belongs to this host or group alone, so its row is edited in place,
        // marked changed and read back to get the fresh values. A null keyId clears the key
        // column.
        if (old != null && !old.isVisible()) {
            ContentValues values = new ContentValues();
            values.put("username", typed.getUsername());
            values.put("password", typed.getPassword());
            values.put("ssh_key_id", keyId);
            values.put("status", SyncableDBModel.STATUS_CHANGED);
            app.getIdentityDBAdapter().editByLocalId(old.getId(), values);
            return app.getIdentityDBAdapter().getItemByLocalId(old.getId()).convertToIdentity();
        }
        // Reached when there is no old identity or the old one is visible, such as a keychain
        // identity, so a shared identity is never altered. A new model is posted instead and
        // converted.
        IdentityDBModel model = new IdentityDBModel(typed.getUsername(), typed.getPassword(), null, false);
        model.setSshKeyId(keyId);
        app.getIdentityApiAdapter().postItem(model);
        return model.convertToIdentity();
    }

    private static Long keyId(Identity identity) {
        // Null when the identity has no SSH key, otherwise the key's database id.
        return identity.getSshKey() == null ? null : identity.getSshKey().getIdInDatabase();
    }
}
