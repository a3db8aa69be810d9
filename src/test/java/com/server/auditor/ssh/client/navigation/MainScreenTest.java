package com.server.auditor.ssh.client.navigation;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.editors.remote.RemoteConnectionEditorFragment;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.snippetrun.TerminalsFragment;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main screen as Android's launcher and other apps start it, driven as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppComponent component = AppComponent.getInstance();

    @Before
    public void noAccountServer() {
        // Account calls find no server and change nothing.
        component.getSharedPreferences().edit().putString(RetrofitHelper.PREF_BASE_URL, "http://127.0.0.1:1/").commit();
    }

    @After
    public void closeSessions() {
        MainScreen.closeAll();
    }

    /**
     * Returns the action bar title, which the tests compare with each section's own title.
     */
    private static String title(SshNavigationDrawerActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /**
     * Resolves the section's title resource. The current fragment must implement
     * SelectionActionListener, or the cast fails.
     */
    private String sectionTitle(SshNavigationDrawerActivity activity) {
        return app.getString(((SelectionActionListener) MainScreen.section(activity)).getTitleResId());
    }

    /** The next started activity of this class, as Android would start it. */
    private Intent nextStarted(Class<? extends Activity> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            Intent intent;
            // Drains the whole queue before idling, so activities started earlier by other steps
            // are discarded.
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    return intent;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private void awaitConnected(Intent terminal) throws Exception {
        // The terminal intent carries the session id in "parameter_history", with -1 as the
        // default.
        int id = terminal.getIntExtra("parameter_history", -1);
        for (int i = 0; i < 100 && !connected(id); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("session " + id + " connected", connected(id));
    }

    /**
     * A session that is missing counts as not yet connected.
     */
    private static boolean connected(int id) {
        TerminalSession session = SessionManager.getInstance().getSession(id);
        return session != null && session.isConnected();
    }

    @Test
    public void startsOnTheHostsEachDrawerItemOpensItsSectionAndTheLastComesBackAfterARestart() {
        // Stores an API key and a subscription that is valid for another day (86400000 ms),
        // reloads the settings and marks the user logged in. This is what makes the drawer show
        // Snippets and SFTP.
        new ApiKey("ann@example.com", "k3y").saveToPreferences(component.getSharedPreferences().edit()).commit();
        component.getSharedPreferences().edit().putString("SA_SUB_VALID", TimeUtils.createUtcFormat("yyyy-MM-dd'T'HH:mm:ss")
                .format(new Date(System.currentTimeMillis() + 86400000L))).commit();
        AppSettings.getInstance().reloadFromPreferences(component.getSharedPreferences());
        AppSettings.getInstance().setLoggedIn(true);

        ActivityController<SshNavigationDrawerActivity> screen = MainScreen.launch();
        SshNavigationDrawerActivity activity = screen.get();
        assertTrue(MainScreen.section(activity) instanceof BaseHostsFragment);
        assertEquals("Hosts", title(activity));

        // Snippets and SFTP are there for a logged-in premium account.
        for (String item : Arrays.asList("Snippets", "Port Forwarding", "Keychain", "Known hosts", "History",
                "Terminals", "SFTP", "Settings", "Feedback", "Hosts", "History")) {
            // Each item is opened through the drawer, and both the fragment's title and the action
            // bar must equal the label. History comes last, so it is the section expected after
            // the restart.
            MainScreen.open(activity, item);
            assertEquals(item, sectionTitle(activity));
            assertEquals(item, title(activity));
        }

        // Destroys the first screen and launches a new one, which must restore the last opened
        // section.
        screen.pause().stop().destroy();
        activity = MainScreen.launch().get();
        assertEquals("History", sectionTitle(activity));
    }

    @Test
    public void linksAndShortcutsOpenTerminalsAndAKeyFileOpensTheKeyImport() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            // An ssh:// link connects: the host key is asked, then the terminal opens.
            MainScreen.launch(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("ssh://" + USER + ":" + PASSWORD + "@127.0.0.1:" + server.port())));
            // A link to an unknown server starts SshUserInfoActivity to ask about the host key.
            // Building that activity shows a dialog, and clicking its positive button accepts the
            // key.
            Robolectric.buildActivity(SshUserInfoActivity.class, nextStarted(SshUserInfoActivity.class)).setup();
            ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
            // Accepting the key lets the connection finish. The terminal intent names the session
            // to wait for.
            awaitConnected(nextStarted(TerminalActivity.class));

            // A home-screen shortcut of a saved host connects it and shows the terminals.
            IdentityDBModel identity = new IdentityDBModel(USER, PASSWORD, "", false);
            // The identity is posted first so the host's SSH properties can use it. The host
            // stores the server's port, and its database id becomes the shortcut's extra.
            component.getIdentityApiAdapter().postItem(identity);
            SshProperties ssh = new SshProperties();
            ssh.setIdentity(identity.convertToIdentity());
            ssh.setPort(server.port());
            long hostId = new ApiAdapter<>(component.getHostsDBAdapter()).postItem(
                    new HostDBModel("saved", "127.0.0.1", null, null, ssh, null));
            // The CONNECT_HOST action with shortcut_connection_id connects that host and switches
            // the main screen to the terminals section.
            SshNavigationDrawerActivity activity = MainScreen.launch(
                    new Intent("android.intent.action.CONNECT_HOST").putExtra("shortcut_connection_id", hostId)).get();
            awaitConnected(nextStarted(TerminalActivity.class));
            assertTrue(MainScreen.section(activity) instanceof TerminalsFragment);
        }

        // A key file opened from another app goes to the key import with its key.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // A fresh 2048-bit RSA private key goes into a file named id_work. The import must take
        // the file name as the label and the file's content unchanged as the private key.
        KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(key);
        File file = folder.newFile("id_work");
        Files.write(file.toPath(), key.toByteArray());
        // Viewing a file URI must start SshKeyManagerChangeActivity with the "import" action and
        // the parsed key in "ssh_key_extra".
        MainScreen.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        Intent importing = nextStarted(SshKeyManagerChangeActivity.class);
        assertEquals("import", importing.getAction());
        SshKeyDBModel imported = importing.getParcelableExtra("ssh_key_extra");
        assertEquals("id_work", imported.getLabel());
        assertEquals(key.toString("UTF-8"), imported.getPrivateKey());
    }

    @Test
    public void ctrlAndANumberOpenEachSectionAndBackLeavesAGroupThenTheApp() {
        // Creates a group holding one host, so the hosts list shows a group row that can be
        // entered.
        long group = new ApiAdapter<>(component.getGroupDBAdapter()).postItem(new GroupDBModel("prod", null));
        new ApiAdapter<>(component.getHostsDBAdapter()).postItem(new HostDBModel("web", "127.0.0.1", group, null, new SshProperties(), null));
        SshNavigationDrawerActivity activity = MainScreen.launch().get();

        Set<String> opened = new HashSet<>();
        // Sends Ctrl with each digit from 1 to 9, settling after each so the new section's title
        // can be read. The titles go into a set because their order is not asserted.
        for (int key = KeyEvent.KEYCODE_1; key <= KeyEvent.KEYCODE_9; key++) {
            activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, KeyEvent.META_CTRL_ON));
            MainScreen.settle(activity.getWindow().getDecorView());
            opened.add(title(activity));
        }
        // Eight sections without an account; Ctrl+9 has none and leaves the eighth.
        assertEquals(new HashSet<>(Arrays.asList("Hosts", "Terminals", "Port Forwarding", "Keychain", "History",
                "Known hosts", "Settings", "Feedback")), opened);

        MainScreen.open(activity, "Hosts");
        RecyclerView list = ((BaseHostsFragment) MainScreen.section(activity)).getView().findViewById(R.id.recycler_view);
        // Entering the group shows its title. The first Back returns to the hosts root without
        // finishing, and the second Back, at the root, finishes the activity.
        MainScreen.rowWithText(list, "prod").performClick();
        assertEquals("prod", title(activity));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Hosts", title(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** What the add buttons show: "+" for a shown add button or menu, then the menu's items. */
    private static List<String> addButtons(SshNavigationDrawerActivity activity) {
        List<String> shown = new ArrayList<>();
        FloatingActionMenu menu = activity.findViewById(R.id.floating_action_menu);
        if (!((FloatingActionButton) activity.findViewById(R.id.floating_action_button)).isHidden()
                || !menu.isMenuButtonHidden()) {
            shown.add("+");
        }
        for (int i = 0; i < menu.getChildCount() && !menu.isMenuButtonHidden(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && ((FloatingActionButton) child).getLabelText() != null) {
                shown.add(((FloatingActionButton) child).getLabelText());
            }
        }
        return shown;
    }

    @Test
    public void eachSectionShowsOnlyItsOwnAddMenuAndAnEditorNone() {
        SshNavigationDrawerActivity activity = MainScreen.launch().get();
        // The hosts section shows the menu with its three items.
        assertEquals(Arrays.asList("+", "New host", "New group", "New local terminal"), addButtons(activity));
        MainScreen.open(activity, "Keychain");
        assertEquals(Arrays.asList("+", "New identity", "Paste key", "Generate key", "Import key"), addButtons(activity));
        for (String section : Arrays.asList("History", "Known hosts", "Feedback", "Settings", "Terminals", "Hosts")) {
            MainScreen.open(activity, section);
        }
        // After a round through the other sections and back to Hosts, the list must again hold "+"
        // and the three host items, so no other section's items linger.
        assertEquals(4, addButtons(activity).size());
        // Opening the new-host editor replaces the section, and the editor hides both add buttons.
        MainScreen.tapAddItem(activity, R.string.new_host);
        assertTrue(MainScreen.section(activity) instanceof RemoteConnectionEditorFragment);
        assertEquals(Collections.emptyList(), addButtons(activity));
    }

    @Test
    public void badgesShowOnlyCountsAndALoggedOutUserLogsInOrSignsUpFromTheSettings() throws Exception {
        // Launched without an account, so the settings list offers "Log in" and "Sign up".
        SshNavigationDrawerActivity activity = MainScreen.launch().get();
        // The drawer counts the open sessions and rules as it opens.
        MainScreen.open(activity, "Hosts");
        android.view.Menu drawer = ((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        TextView terminals = (TextView) drawer.findItem(R.id.terminals_nav_item).getActionView();
        // With no sessions and no rules, both counters are hidden.
        assertEquals(View.GONE, terminals.getVisibility());
        assertEquals(View.GONE, drawer.findItem(R.id.pf_rules_nav_item).getActionView().getVisibility());
        // Opens a local terminal session. The counter is read only after the drawer has opened
        // again, this time for Settings.
        ConnectionLauncher.connect(activity, new Host(new LocalProperties()));
        MainScreen.open(activity, "Settings");
        assertEquals(View.VISIBLE, terminals.getVisibility());
        assertEquals("1", terminals.getText().toString());
        // Each settings row is found by its preference title and clicked through the list by
        // position.
        ListView list = activity.findViewById(android.R.id.list);
        for (String row : Arrays.asList("Log in", "Sign up")) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (row.equals(String.valueOf(((android.preference.Preference) list.getAdapter().getItem(i)).getTitle()))) {
                    list.performItemClick(null, i, i);
                }
            }
            // Each click starts LoginActivity, built with MainScreen.nextStarted so closeAll ends
            // it. The intent action tells login apart from registration.
            LoginActivity login = MainScreen.nextStarted(LoginActivity.class);
            assertEquals(row.equals("Log in") ? "sa_action_login" : "sa_action_registration", login.getIntent().getAction());
            assertEquals("SSH client", login.getTitle().toString());
        }
    }
}
