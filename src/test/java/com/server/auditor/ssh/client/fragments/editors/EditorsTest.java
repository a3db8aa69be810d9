package com.server.auditor.ssh.client.fragments.editors;

import static com.server.auditor.ssh.client.navigation.MainScreen.nextStarted;
import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.editors.group.GroupEditorFragment;
import com.server.auditor.ssh.client.fragments.editors.remote.RemoteConnectionEditorFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.TerminalSession;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.server.auditor.ssh.client.widget.editors.EnvironmentVariablesEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;
import com.valmenex.terminal.transport.ssh.HttpProxyTest;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host, local terminal and group editors over the main screen's content (new hosts and groups
 * from the hosts list's add menu), filled in by taps and typing and saved through the menu; what they store is
 * read back through the DB adapters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AppComponent component = AppComponent.getInstance();
    private AppCompatActivity activity;

    @After
    public void closeScreensAndSessions() {
        MainScreen.closeAll();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch() {
        if (activity == null) {
            activity = MainScreen.launch().get();
        }
    }

    /** The editor of a new host or group, from the hosts list's add menu. */
    private void add(int label) {
        launch();
        MainScreen.tapAddItem(activity, label);
    }

    /** An editor over the main screen's content, as its navigator opens editors of saved rows. */
    private void open(Fragment fragment) {
        launch();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
        idle();
    }

    /** A view of the editor (or of the picker shown over it), in the section given when not 0. */
    private View view(int section, int id) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View root = shown.getView();
        return (section == 0 ? root : root.findViewById(section)).findViewById(id);
    }

    private void type(int section, int id, String text) {
        ((TextView) view(section, id)).setText(text);
    }

    private void tap(int section, int id) {
        view(section, id).performClick();
        idle();
    }

    private String text(int section, int id) {
        return ((TextView) view(section, id)).getText().toString();
    }

    private void save() {
        shadowOf(activity).clickMenuItem(R.id.save);
        idle();
    }

    private int saveIconAlpha() {
        idle();
        return shadowOf(activity).getOptionsMenu().findItem(R.id.save).getIcon().getAlpha();
    }

    /** Picks the row with this text in the list dialog shown last. */
    private static void pick(String row) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** A new group from the add menu, with the SSH port and login of the test server. */
    private void fillGroup(String title, int port) {
        add(R.string.new_group);
        type(0, R.id.alias_edit_text, title);
        tap(0, R.id.ssh_head_layout);
        type(0, R.id.ssh_port_edit_text, String.valueOf(port));
        type(0, R.id.username_edit_text, USER);
        type(0, R.id.password_edit_text, PASSWORD);
    }

    private long saveGroup(String title) {
        return new ApiAdapter<>(component.getGroupDBAdapter()).postItem(new GroupDBModel(title));
    }

    private static void premium() {
        AppComponent.getInstance().getSharedPreferences().edit().putString("SA_SUB_VALID", TimeUtils
                .createUtcFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L))).commit();
        AppSettings.getInstance().reloadFromPreferences(AppComponent.getInstance().getSharedPreferences());
    }

    @Test
    public void anSshHostIsSavedWithItsSettingsAndShownAgainAndAnEmptyAddressIsRefused() {
        premium();
        saveGroup("prod");
        component.getSnippetApiAdapter().postItem(new SnippetDBModel("uptime", "uptime", false));
        add(R.string.new_host);
        // The save icon is full only once an address makes saving possible.
        assertEquals(128, saveIconAlpha());
        type(0, R.id.host_edit_text, "example.com");
        assertEquals(255, saveIconAlpha());
        type(0, R.id.host_edit_text, "");

        save();
        assertEquals("Required", ((TextView) view(0, R.id.host_edit_text)).getError().toString());
        assertTrue(component.getHostsDBAdapter().getItemsForBaseAdapter().isEmpty());

        type(0, R.id.alias_edit_text, "web");
        type(0, R.id.host_edit_text, "example.com");
        type(0, R.id.ssh_port_edit_text, "2222");
        type(0, R.id.username_edit_text, "root");
        type(0, R.id.password_edit_text, "pw");
        type(0, R.id.tags_chips_multi_auto_complete, "db, linux");
        tap(0, R.id.parent_group_select_button);
        pick("prod");
        tap(R.id.expandable_ssh, R.id.charset_settings_button);
        pick("ISO-8859-1");
        // Environment variables and the startup snippet are chosen on screens of their own.
        tap(R.id.expandable_ssh, R.id.add_new_env_variable);
        type(0, R.id.first_edit_text, "LANG");
        type(0, R.id.second_edit_text, "C");
        save();
        tap(R.id.expandable_ssh, R.id.ssh_attach_snippet_button);
        ListView snippets = (ListView) view(0, android.R.id.list);
        snippets.performItemClick(null, 0, 0);
        idle();
        save();

        List<Host> hosts = component.getHostsDBAdapter().getItemsForBaseAdapter();
        assertEquals(1, hosts.size());
        Host host = hosts.get(0);
        SshProperties ssh = host.getSshProperties();
        assertEquals("web", host.getAlias());
        assertEquals("example.com", host.getHost());
        assertEquals("prod", host.getGroup().getTitle());
        assertEquals(Integer.valueOf(2222), ssh.getPort());
        assertEquals("root", ssh.getIdentity().getUsername());
        assertEquals("pw", ssh.getIdentity().getPassword());
        assertEquals("ISO-8859-1", ssh.getCharset());
        assertEquals(Collections.singletonList(new Pair<>("LANG", "C")),
                EnvironmentVariablesEditorLayout.parseVariables(ssh.getEnvironmentVariables()));
        assertEquals("uptime", ssh.getStartupSnippet().getTitle());
        assertNull(host.getTelnetProperties());
        List<String> tags = new ArrayList<>();
        for (Object tag : TagsEditorLayout.getTagsForConnection(host)) {
            tags.add(tag.toString());
        }
        assertEquals(java.util.Arrays.asList("db", "linux"), tags);

        open(RemoteConnectionEditorFragment.newInstance(host));
        assertEquals("web", text(0, R.id.alias_edit_text));
        assertEquals("example.com", text(0, R.id.host_edit_text));
        assertEquals("2222", text(0, R.id.ssh_port_edit_text));
        assertEquals("root", text(0, R.id.username_edit_text));
        assertEquals("prod", text(0, R.id.parent_group_text_view));
        assertEquals("ISO-8859-1", text(R.id.expandable_ssh, R.id.charset_settings_button));
        assertEquals("uptime", text(R.id.expandable_ssh, R.id.ssh_snippet_text_view));
        assertEquals("db, linux, ", text(0, R.id.tags_chips_multi_auto_complete));
        assertEquals("LANG = C", text(0, R.id.text1));
    }

    @Test
    public void aTelnetHostAndALocalTerminalAreSaved() {
        add(R.string.new_host);
        type(0, R.id.host_edit_text, "router.lan");
        tap(0, R.id.ssh_head_layout);
        tap(0, R.id.telnet_head_layout);
        type(0, R.id.telnet_port_edit_text, "2323");
        save();
        Host telnet = component.getHostsDBAdapter().getItemsForBaseAdapter().get(0);
        assertEquals(ConnectionType.telnet, telnet.getType());
        assertEquals(2323, telnet.getTelnetProperties().getPortOrDefaultValue());

        add(R.string.new_local_terminal);
        type(0, R.id.alias_edit_text, "shell");
        tap(R.id.local_layout, R.id.charset_settings_button);
        pick("UTF-16");
        save();
        Host local = component.getHostsDBAdapter().getApplicationModel(telnet.getId() + 1);
        assertEquals(HostType.local, local.getHostType());
        assertEquals("shell", local.getAlias());
        assertEquals("UTF-16", local.getLocalProperties().getCharset());
    }

    @Test
    public void aHostInAGroupWithSshSettingsConnectsWithThemAndAGroupMovesUnderAnother() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            fillGroup("prod", server.port());
            save();

            add(R.string.new_host);
            type(0, R.id.host_edit_text, "127.0.0.1");
            tap(0, R.id.parent_group_select_button);
            pick("prod");
            assertEquals(USER, ((TextView) view(0, R.id.username_edit_text)).getHint().toString());
            save();
            Host host = component.getHostsDBAdapter().getItemsForBaseAdapter().get(0);
            assertNull(host.getSshProperties().getIdentity());

            connectAndEcho(host, 1, "in-group");
        }

        long prod = component.getGroupDBAdapter().getItemListWhichNotDeleted().get(0).getIdInDatabase();
        long staging = saveGroup("staging");
        open(GroupEditorFragment.newInstance(staging));
        tap(0, R.id.parent_group_item_layout);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, choices.getAdapter().getCount());
        pick("prod");
        save();
        assertEquals(Long.valueOf(prod), component.getGroupDBAdapter().getItemByLocalId(staging).getParentGroupId());
    }

    @Test
    public void aJumpHostChainOfTwoHostsIsSavedAndTheConnectionGoesThroughIt() throws Exception {
        try (TestSshServer first = new TestSshServer(folder.getRoot());
             TestSshServer second = new TestSshServer(folder.getRoot())) {
            premium();
            saveHost("first", first.port());
            saveHost("second", second.port());

            // The target is the second server again, reached through the first and then the second.
            fillHost("target", second.port());
            tap(R.id.expandable_ssh, R.id.chaining_hosts_editor_layout);
            // A host picked goes to the front of the chain: the second hop is picked first.
            tap(0, R.id.host_picker_root);
            tapHost("second");
            tap(0, R.id.host_picker_root);
            tapHost("first");
            assertEquals("Connects first to " + USER + "@127.0.0.1", text(0, R.id.connectionToTextView));
            assertEquals("127.0.0.1", text(0, R.id.finalHostTextView));
            save();
            assertEquals("first, second", text(R.id.expandable_ssh, R.id.ssh_chaining_hosts_text_view));
            save();

            Host target = component.getHostsDBAdapter().getApplicationModel(3);
            List<String> chain = new ArrayList<>();
            for (Host host : component.getChainHostRepository().getChainHostAppModelByConfigId(target.getSafeSshProperties().getDbId()).getHostList()) {
                chain.add(host.getHeaderText());
            }
            assertEquals(Arrays.asList("first", "second"), chain);

            connectAndEcho(target, 2, "chained");
            assertEquals(1, first.sshd.getActiveSessions().size());
            assertEquals(2, second.sshd.getActiveSessions().size());
        }
    }

    @Test
    public void aHostInAGroupWithAnHttpProxyConnectsThroughItAPortThatIsNoPortNumberIsRefusedAndNoPortSavesAgain() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (TestSshServer server = new TestSshServer(folder.getRoot());
             ServerSocket proxy = HttpProxyTest.httpProxy(requests)) {
            premium();
            fillGroup("proxied", server.port());
            tap(R.id.expandable_ssh, R.id.ssh_proxy_layout);
            tap(0, R.id.proxy_type_http);
            type(0, R.id.first_edit_text, "127.0.0.1");
            for (String port : new String[] {"eighty", "99999999999", "70000"}) {
                type(0, R.id.second_edit_text, port);
                save();
                assertEquals(activity.getString(R.string.error_incorrect_format), ((TextView) view(0, R.id.second_edit_text)).getError().toString());
            }
            // A proxy saved with no port opens with an empty port field and saves again unchanged.
            type(0, R.id.second_edit_text, "");
            save();
            tap(R.id.expandable_ssh, R.id.ssh_proxy_layout);
            assertEquals("", text(0, R.id.second_edit_text));
            save();
            assertEquals("127.0.0.1", text(R.id.expandable_ssh, R.id.ssh_proxy_text_view));
            tap(R.id.expandable_ssh, R.id.ssh_proxy_layout);
            type(0, R.id.second_edit_text, String.valueOf(proxy.getLocalPort()));
            save();
            assertEquals("127.0.0.1:" + proxy.getLocalPort(), text(R.id.expandable_ssh, R.id.ssh_proxy_text_view));
            save();

            add(R.string.new_host);
            type(0, R.id.host_edit_text, "127.0.0.1");
            tap(0, R.id.parent_group_select_button);
            pick("proxied");
            save();
            Host host = component.getHostsDBAdapter().getItemsForBaseAdapter().get(0);
            connectAndEcho(host, 1, "proxied");
            assertEquals(1, requests.size());
            assertTrue(requests.get(0), requests.get(0).startsWith("CONNECT 127.0.0.1:" + server.port() + " HTTP/1."));
        }
    }

    /**
     * Connects the host, answers yes to each of its servers' keys and checks that a command's output
     * shows in its terminal.
     */
    private void connectAndEcho(Host host, int keys, String word) throws Exception {
        ConnectionLauncher.connect(Robolectric.buildActivity(Activity.class).setup().get(), host);
        for (int i = 0; i < keys; i++) {
            nextStarted(SshUserInfoActivity.class);
            ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
        }
        TerminalActivity terminal = nextStarted(TerminalActivity.class);
        MainScreen.await("page shown", () -> terminal.getSupportFragmentManager().getFragments().size() > 0);
        TerminalSession page = (TerminalSession) terminal.getSupportFragmentManager().getFragments().get(0);
        page.getTerminalView().sendText("echo " + word + "-$((6*7))\n");
        MainScreen.await("screen shows " + word, () -> page.getTerminalView().getTerminalSession().getEmulator().getBuffer().toString().contains(word + "-42"));
    }

    /** A new host typed into the editor, not yet saved. */
    private void fillHost(String alias, int port) {
        open(RemoteConnectionEditorFragment.newInstance(null));
        type(0, R.id.alias_edit_text, alias);
        type(0, R.id.host_edit_text, "127.0.0.1");
        type(0, R.id.ssh_port_edit_text, String.valueOf(port));
        type(0, R.id.username_edit_text, USER);
        type(0, R.id.password_edit_text, PASSWORD);
    }

    private void saveHost(String alias, int port) {
        fillHost(alias, port);
        save();
    }

    /** Taps the host with this name in the host list shown. */
    private void tapHost(String name) {
        RecyclerView list = (RecyclerView) view(0, R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.header_text);
            if (title != null && name.contentEquals(title.getText())) {
                list.getChildAt(i).performClick();
            }
        }
        idle();
    }


}
