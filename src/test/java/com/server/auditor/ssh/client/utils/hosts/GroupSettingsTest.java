package com.server.auditor.ssh.client.utils.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hosts take the settings they leave empty from their group, then the group's parent, and so on. */
@RunWith(RobolectricTestRunner.class)
public class GroupSettingsTest {

    private final AppComponent component = AppComponent.getInstance();

    private long saveGroup(String title, Long parentId, SshProperties ssh, TelnetProperties telnet) {
        return new ApiAdapter<>(component.getGroupDBAdapter())
                .postItem(new GroupDBModel(title, parentId, ssh, telnet));
    }

    private Host saveAndLoadHost(Long groupId, SshProperties ssh, TelnetProperties telnet) {
        long id = new ApiAdapter<>(component.getHostsDBAdapter())
                .postItem(new HostDBModel("web", "web.example.com", groupId, null, ssh, telnet));
        return component.getHostsDBAdapter().getApplicationModel(id);
    }

    @Test
    public void sshHostInNestedGroupTakesGroupThenParentSettingsAndKeepsItsOwn() {
        IdentityDBModel identity = new IdentityDBModel("root", "secret", "Root", false);
        component.getIdentityApiAdapter().postItem(identity);
        SnippetDBModel snippet = new SnippetDBModel("uptime", "uptime", true);
        component.getSnippetApiAdapter().postItem(snippet);
        SshProperties parentSsh = new SshProperties();
        parentSsh.setPort(2222);
        parentSsh.setCharset("KOI8-R");
        parentSsh.setIdentity(identity.convertToIdentity());
        parentSsh.setStartupSnippet(new SnippetItem(snippet));
        parentSsh.setEnvironmentVariables("LANG=C");
        parentSsh.setUseAgentForwarding(true);
        long parent = saveGroup("All", null, parentSsh, null);
        SshProperties childSsh = new SshProperties();
        childSsh.setPort(2200);
        childSsh.setColorScheme("Monokai");
        long child = saveGroup("Web", parent, childSsh, null);
        SshProperties own = new SshProperties();
        own.setCharset("UTF-8");
        own.setFontSize(14);

        Host host = saveAndLoadHost(child, own, null);
        HostConfigurator.configure(host);

        SshProperties ssh = host.getSshProperties();
        assertEquals(2200, (int) ssh.getPort());
        assertEquals("Monokai", ssh.getColorScheme());
        assertEquals("UTF-8", ssh.getCharset());
        assertEquals(14, (int) ssh.getFontSize());
        assertEquals("root", ssh.getUser());
        assertEquals("uptime", ssh.getStartupSnippet().getScript());
        assertEquals("LANG=C", ssh.getEnvironmentVariables());
        assertTrue(ssh.isUseAgentForwarding());

        // A telnet-only host of the group becomes an SSH host too, with the groups' settings.
        Host telnetHost = saveAndLoadHost(child, null, new TelnetProperties());
        HostConfigurator.configure(telnetHost);
        assertEquals(ConnectionType.both_ssh_telnet, telnetHost.getType());
        assertEquals("ssh://root@web.example.com:2200", telnetHost.getUri().toString());
    }

    @Test
    public void telnetHostTakesItsGroupsTelnetSettingsOnly() {
        TelnetProperties parentTelnet = new TelnetProperties();
        parentTelnet.setCharset("CP1251");
        parentTelnet.setPort(2323);
        long parent = saveGroup("Switches", null, null, parentTelnet);
        SshProperties childSsh = new SshProperties();
        childSsh.setCharset("UTF-8");
        long child = saveGroup("Core", parent, childSsh, new TelnetProperties());
        TelnetProperties own = new TelnetProperties();
        own.setPort(23);

        Host host = saveAndLoadHost(child, null, own);
        TelnetHostPreparer.prepare(host);
        assertEquals(23, (int) host.getTelnetProperties().getPort());
        assertEquals("CP1251", host.getTelnetProperties().getCharset());

        // A host outside any group, and a host whose groups have no telnet settings, stay as saved.
        Host ungrouped = saveAndLoadHost(null, new SshProperties(), null);
        TelnetHostPreparer.prepare(ungrouped);
        HostConfigurator.configure(ungrouped);
        assertNull(ungrouped.getTelnetProperties());
        assertNull(ungrouped.getSshProperties().getPort());
        Host sshOnly = saveAndLoadHost(saveGroup("Ssh", null, childSsh, null), new SshProperties(), null);
        TelnetHostPreparer.prepare(sshOnly);
        assertEquals(ConnectionType.ssh, sshOnly.getType());
    }

    @Test
    public void resolverNamesTheProtocolsTheGroupChainHasSettingsFor() {
        long ssh = saveGroup("ssh", null, new SshProperties(), null);
        long telnetUnderSsh = saveGroup("telnet", ssh, null, new TelnetProperties());
        long telnet = saveGroup("telnet only", null, null, new TelnetProperties());
        long none = saveGroup("none", null, null, null);
        long noneUnderNone = saveGroup("none below", none, null, null);

        assertEquals(ConnectionType.ssh, ConnectionTypeResolver.resolve(ssh));
        assertEquals(ConnectionType.both_ssh_telnet, ConnectionTypeResolver.resolve(telnetUnderSsh));
        assertEquals(ConnectionType.telnet, ConnectionTypeResolver.resolve(telnet));
        assertEquals(ConnectionType.none, ConnectionTypeResolver.resolve(noneUnderNone));
    }

    @Test
    public void editorDefaultsAreTheMergedGroupValuesOfTheSameProtocol() {
        SshProperties parentSsh = new SshProperties();
        parentSsh.setCharset("KOI8-R");
        parentSsh.setFontSize(12);
        TelnetProperties parentTelnet = new TelnetProperties();
        parentTelnet.setColorScheme("Solarized");
        long parent = saveGroup("All", null, parentSsh, parentTelnet);
        SshProperties childSsh = new SshProperties();
        childSsh.setColorScheme("Monokai");
        childSsh.setFontSize(0);
        GroupDBModel child = component.getGroupDBAdapter().getItemByLocalId(
                saveGroup("Web", parent, childSsh, null));

        // The editors hold the host's own settings and ask them for the group's defaults.
        ConnectionProperties ssh = new SshProperties();
        assertEquals("KOI8-R", ssh.getMergedCharset(child.getIdInDatabase()));
        assertEquals("Monokai", ssh.getMergedColorScheme(child.getIdInDatabase()));
        assertEquals(12, (int) ssh.getMergeFontSize(child.getIdInDatabase()));
        ConnectionProperties telnet = new TelnetProperties();
        assertEquals("Solarized", telnet.getMergedColorScheme(child.getIdInDatabase()));
        assertNull(telnet.getMergedCharset(child.getIdInDatabase()));
        assertNull(telnet.getMergeFontSize(child.getIdInDatabase()));
    }
}
