/*
 * Drives quick connect, its suggestion list and the history screen through the real main screen
 * under Robolectric, with in-process SSH servers on loopback. Each test saves identities and hosts
 * through the app component's database adapters and opens a section with the MainScreen helpers.
 * It answers each login question by building SshUserInfoActivity from the next started intent and
 * clicking in its dialog. A connection counts as made when a TerminalActivity start follows, and
 * it is checked again through the used-host records it leaves. The activity field holds the
 * current test's screen, and closeSessions ends any session a test opened.
 */
package com.server.auditor.ssh.client.fragments.quickconnect;

import static com.server.auditor.ssh.client.navigation.MainScreen.await;
import static com.server.auditor.ssh.client.navigation.MainScreen.nextStartedIntent;
import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.history.HistoryFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Quick connect, its suggestions and the history, opened from the main screen, against in-process
 * SSH servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickConnectTest {

    /**
     * A fresh folder for each test, used as the SSH servers' working directory; JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared component whose database adapters the tests write hosts to and read history from.
     */
    private final AppComponent component = AppComponent.getInstance();
    private AppCompatActivity activity;

    @After
    public void closeSessions() {
        // Without this, sessions from one test would stay active, and the check for no active
        // sessions in another test could fail.
        MainScreen.closeAll();
    }

    /** Quick connect, as the main screen opens it for its action_open_quick_connect. */
    private void showQuickConnect() {
        // get blocks until the activity exists. The assertion makes sure the action intent put
        // QuickConnectFragment in the drawer's section, not another one.
        activity = MainScreen.launch(new Intent("action_open_quick_connect")).get();
        assertTrue(MainScreen.section((SshNavigationDrawerActivity) activity) instanceof QuickConnectFragment);
    }

    /** The next login question, as its screen shows it. */
    private Dialog prompt() throws Exception {
        // Builds the activity from the SshUserInfoActivity intent that the connection started, and
        // runs it through setup so that it shows its dialog; that dialog is then the latest one.
        Robolectric.buildActivity(SshUserInfoActivity.class, nextStartedIntent(SshUserInfoActivity.class)).setup();
        return ShadowDialog.getLatestDialog();
    }

    private static void confirm(Dialog dialog) {
        // The positive button is looked up by the hash code of its name string, used as a view id,
        // so this depends on the dialog giving the button that id.
        dialog.findViewById("custom_positive_button".hashCode()).performClick();
    }

    /**
     * Stores an identity with the test server's user and password, then a host at the given
     * address and port that uses it. Returns the host's local id, which callers use to edit or
     * load the host.
     */
    private long saveHost(String title, String address, int port) {
        IdentityDBModel identity = new IdentityDBModel(USER, PASSWORD, "", false);
        component.getIdentityApiAdapter().postItem(identity);
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(identity.convertToIdentity());
        ssh.setPort(port);
        return new ApiAdapter<>(component.getHostsDBAdapter()).postItem(
                new HostDBModel(title, address, null, null, ssh, null));
    }

    /** Each row's address, or a header's title. */
    private static List<String> rows(RecyclerView list) {
        // A 480 by 3000 pixel frame lets RecyclerView bind every row, so
        // findViewHolderForAdapterPosition returns a holder for each position rather than null for
        // rows off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A row that has a footer_text view reports that text; any other row reports its
            // text1, so headers and entries end up in one list of strings.
            View footer = row.findViewById(R.id.footer_text);
            rows.add(((TextView) (footer != null ? footer : row.findViewById(android.R.id.text1))).getText().toString());
        }
        return rows;
    }

    @Test
    public void quickConnectAsksThePasswordOpensTheTerminalAndAddsHistoryButNotABadAddress() throws Exception {
        // try-with-resources stops the server even when an assertion fails.
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            showQuickConnect();
            EditText field = activity.findViewById(R.id.quick_connect_edit_text);

            // "bad host!" is refused: the field shows an error, and once queued main-thread work
            // has run, no session exists.
            field.setText("bad host!");
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertNotNull(field.getError());
            // Queued main-thread tasks run first, so a connection that had been posted would
            // appear in the check below.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(SessionManager.getInstance().getActiveSessionIds().isEmpty());

            // The accepted form is user@address:port.
            field.setText(USER + "@127.0.0.1:" + server.port());
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
            // The first question is confirmed as shown; the second has the password field, which
            // is filled in before confirming.
            confirm(prompt());
            Dialog password = prompt();
            ((EditText) password.findViewById(R.id.password_layout).findViewById(R.id.authPromptEditText))
                    .setText(PASSWORD);
            confirm(password);
            nextStartedIntent(TerminalActivity.class);

            List<UsedHost> history = component.getHostsDBAdapter().getUsedHosts();
            assertEquals(1, history.size());
            assertEquals("ssh://" + USER + "@127.0.0.1:" + server.port(), history.get(0).getUri().toString());
        }
    }

    @Test
    public void suggestionsListTheHostsAndHistoryEntriesMatchingWhatIsTyped() throws Exception {
        // Only web gets a recent_connection_date, set to now. It is therefore listed under History
        // and under Hosts, while db is listed only under Hosts.
        long web = saveHost("web", "10.0.0.1", 22);
        saveHost("db", "10.0.0.2", 22);
        ContentValues connected = new ContentValues();
        connected.put("recent_connection_date", TimeUtils.formatTimestamp(new Date()));
        component.getHostsDBAdapter().editByLocalId(web, connected);
        String webUri = "ssh://" + USER + "@10.0.0.1:22";
        String dbUri = "ssh://" + USER + "@10.0.0.2:22";

        showQuickConnect();
        RecyclerView list = activity.findViewById(R.id.suggestion_recycler_view);
        // Suggestions load in the background; await polls until the adapter has items.
        await("suggestions loaded", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("History", webUri, "Hosts", webUri, dbUri), rows(list));

        EditText field = activity.findViewById(R.id.quick_connect_edit_text);
        field.setText("10.0.0.1");
        // Typing web's address keeps it in both sections. Typing "db" leaves only the db host and
        // drops the History header.
        assertEquals(Arrays.asList("History", webUri, "Hosts", webUri), rows(list));
        field.setText("db");
        assertEquals(Arrays.asList("Hosts", dbUri), rows(list));
    }

    @Test
    public void historyListsConnectionsNewestFirstConnectsAgainAndClears() throws Exception {
        try (TestSshServer first = new TestSshServer(folder.newFolder());
             TestSshServer second = new TestSshServer(folder.newFolder())) {
            Host one = component.getHostsDBAdapter().getApplicationModel(saveHost("one", "127.0.0.1", first.port()));
            Host two = component.getHostsDBAdapter().getApplicationModel(saveHost("two", "127.0.0.1", second.port()));
            for (Host host : Arrays.asList(one, two)) {
                // Each connection starts from a bare activity. Only one question is confirmed and
                // no password is typed, because the saved identity holds it.
                ConnectionLauncher.connect(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), host);
                confirm(prompt());
                nextStartedIntent(TerminalActivity.class);
            }

            activity = MainScreen.launch().get();
            // The History fragment's root view is the RecyclerView that rows reads.
            HistoryFragment history = (HistoryFragment) MainScreen.open((SshNavigationDrawerActivity) activity, "History");
            RecyclerView list = (RecyclerView) history.getView();
            // Newest first: host two connected last, so it heads the list and host one sits at
            // position 1, which is the row tapped below.
            assertEquals(Arrays.asList(two.getUri().toString(), one.getUri().toString()), rows(list));

            // The first host's key is known by now: connecting again asks nothing.
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            nextStartedIntent(TerminalActivity.class);

            // Clearing from the options menu empties the same list in place; rows lays it out
            // again before reading it.
            shadowOf(activity).clickMenuItem(R.id.clear_history);
            assertEquals(Collections.emptyList(), rows(list));
        }
    }
}
