/*
 * Drives the main screen's hosts list under Robolectric and checks what it shows against what is
 * stored. Helpers save groups and hosts straight through the app's database adapters and then
 * launch the main screen. The shown rows are read back by laying out the RecyclerView and
 * collecting each row's header or text. The tests tap, long-press and use the action-mode and
 * options menus, then compare the shown titles, the action-bar title and the stored rows. Screens
 * and sessions a test opens are closed after each test, so no test depends on another having run
 * first.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import static com.server.auditor.ssh.client.navigation.MainScreen.await;
import static com.server.auditor.ssh.client.navigation.MainScreen.nextStartedIntent;
import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.hostlist.picker.HostPickerView;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.utils.EventBus;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The hosts list on the main screen as the launcher starts it, driven by taps, long presses and its
 * menus.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostsListTest {

    /**
     * Serves as the root of the in-process SSH server in the connecting test; JUnit removes it
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The same component both seeds the database here and backs the screens launched later, so
     * rows saved through it appear in the list.
     */
    private final AppComponent component = AppComponent.getInstance();
    /**
     * Set by show or by the picker test; the back press and action-bar title checks read it.
     */
    private AppCompatActivity activity;

    @After
    public void closeSessions() {
        // Runs after every test, including a failing one, so an open session or screen cannot
        // spill into the next test.
        MainScreen.closeAll();
    }

    /** The hosts list, where the app starts. */
    private BaseHostsFragment show() {
        // The main screen starts on the hosts section, which is cast to BaseHostsFragment; any
        // other starting section would fail the cast.
        SshNavigationDrawerActivity main = MainScreen.launch().get();
        activity = main;
        return (BaseHostsFragment) MainScreen.section(main);
    }

    private long saveGroup(String title, Long parent) {
        // postItem returns the stored id, which callers pass on as a host's group. A null parent
        // puts the group at the top level.
        return new ApiAdapter<>(component.getGroupDBAdapter()).postItem(new GroupDBModel(title, parent));
    }

    private long saveHost(String title, Long group, int port) {
        // Each host gets its own identity with the test server's user and password, so connecting
        // to that server logs in by password. The identity is stored before the host refers to it.
        IdentityDBModel identity = new IdentityDBModel(USER, PASSWORD, "", false);
        component.getIdentityApiAdapter().postItem(identity);
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(identity.convertToIdentity());
        ssh.setPort(port);
        return new ApiAdapter<>(component.getHostsDBAdapter()).postItem(
                new HostDBModel(title, "127.0.0.1", group, null, ssh, null));
    }

    /** The titles of the rows shown, headers included. */
    private static List<String> shown(BaseHostsFragment fragment) {
        RecyclerView list = fragment.recyclerView;
        // A fixed 480 by 3000 layout gives every row a view holder; a row below that height would
        // have none, and findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A row holding a header_text view contributes that view's text; otherwise the row
            // itself is cast to TextView, so a row of any other shape throws.
            View title = row.findViewById(R.id.header_text);
            titles.add(((TextView) (title != null ? title : row)).getText().toString());
        }
        return titles;
    }

    private static View row(BaseHostsFragment fragment, String title) {
        // indexOf returns the first match, so with two rows of the same title this picks the upper
        // one. A missing title gives -1 and the lookup fails.
        int position = shown(fragment).indexOf(title);
        return fragment.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void act(BaseHostsFragment fragment, int itemId) {
        // Needs an earlier long press so that an action mode exists; otherwise getActionMode
        // returns null. Idling the main looper runs the posted list updates and dialogs before the
        // caller checks.
        fragment.actionModeHelper.getActionMode().getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void groupsOpenAndCloseSearchNarrowsAndAnEmptyGroupSaysSo() {
        long prod = saveGroup("prod", null);
        saveGroup("empty", null);
        saveHost("web", prod, 22);
        saveHost("db", null, 22);
        BaseHostsFragment fragment = show();
        // Groups come before hosts, each set under its own header and sorted by title. web lives
        // inside prod, so only db shows at the top level.
        assertEquals(Arrays.asList("Groups", "empty", "prod", "Hosts", "db"), shown(fragment));

        // Opening a group replaces the list with its contents and sets the action-bar title to the
        // group's name; back returns to the top level.
        row(fragment, "prod").performClick();
        assertEquals(Arrays.asList("Hosts", "web"), shown(fragment));
        assertEquals("prod", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        assertEquals(Arrays.asList("Groups", "empty", "prod", "Hosts", "db"), shown(fragment));

        // The fragment builds its options menu into a throwaway PopupMenu, so the search item can
        // be driven without a toolbar.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        menu.findItem(R.id.search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        // The query filters by title: "pro" keeps only prod, and the Hosts header disappears
        // because no host is left under it.
        search.setQuery("pro", false);
        assertEquals(Arrays.asList("Groups", "prod"), shown(fragment));
        search.setQuery("nothing", false);
        // When nothing matches, the list is empty and the search hint appears, quoting the query.
        assertTrue(shown(fragment).isEmpty());
        TextView hint = fragment.getView().findViewById(R.id.search_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(hint.getText().toString().contains("nothing"));
        menu.findItem(R.id.search).collapseActionView();
        // Collapsing the search brings back all five rows: two headers, two groups and one host.
        assertEquals(5, shown(fragment).size());

        // An empty group shows no rows at all, not even a header, and shows the empty-hosts hint
        // instead.
        row(fragment, "empty").performClick();
        assertTrue(shown(fragment).isEmpty());
        TextView empty = fragment.getView().findViewById(R.id.empty_hint_text);
        assertTrue(empty.isShown());
        assertEquals(activity.getString(R.string.empty_hint_hosts), empty.getText().toString());
    }

    @Test
    public void connectTappedTwiceDuplicateMoveAndDeleteFromTheListAndASyncEndsTheSelection() throws Exception {
        // The server runs only for the try block, so every connection in this test happens inside
        // it.
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            long target = saveGroup("target", null);
            saveHost("web", null, server.port());
            BaseHostsFragment fragment = show();

            // A tap connects: the host key is asked, the terminal opens and the row shows the session.
            // A second tap while it connects starts no other connection and keeps the first one's.
            row(fragment, "web").performClick();
            // Both taps land before the host-key question is answered, so the second tap arrives
            // while the first connection is still waiting.
            row(fragment, "web").performClick();
            // The host-key question is an activity built from the intent the tap started. Its
            // dialog's positive button is found by a view id equal to the hash code of the
            // button's name.
            Robolectric.buildActivity(SshUserInfoActivity.class, nextStartedIntent(SshUserInfoActivity.class)).setup();
            ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
            // Taking the terminal's intent off the queue confirms that it started. The single
            // active connection then shows that the second tap added none.
            nextStartedIntent(TerminalActivity.class);
            await("session open", () -> SessionManager.getInstance().getActiveConnections().size() == 1);
            // The footer switches to the active label only once the session is registered, which
            // can lag behind the connection, so the test waits for it.
            await("badge shown", () -> ((TextView) row(fragment, "web").findViewById(R.id.footer_text)).getText()
                    .toString().equals(activity.getString(R.string.active)));

            row(fragment, "web").performLongClick();
            // Duplicating adds a second host with the same title and leaves the groups as they
            // are.
            act(fragment, R.id.duplicate);
            assertEquals(Arrays.asList("Groups", "target", "Hosts", "web", "web"), shown(fragment));

            // row would always pick the first "web", so onLongClick is called at the last index to
            // select the copy; the callback passed does nothing.
            fragment.onLongClick(shown(fragment).lastIndexOf("web"), (flipped, speed) -> { });
            act(fragment, R.id.move);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Item 0 of the move dialog is the first group listed, here target, the only group.
            // The moved copy then leaves the top level.
            dialog.getListView().performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("Groups", "target", "Hosts", "web"), shown(fragment));
            // The database check shows that the move was stored, not only hidden from the list.
            assertEquals(1, component.getHostsDBAdapter().getItemsListByGroupId(target).size());

            row(fragment, "web").performLongClick();
            // Deleting the last top-level host leaves only the groups, and the Hosts header goes
            // with its last row.
            act(fragment, R.id.delete);
            assertEquals(Arrays.asList("Groups", "target"), shown(fragment));
            // The only undeleted host left is the copy that was moved into target.
            List<HostDBModel> left = component.getHostsDBAdapter().getItemListWhichNotDeleted();
            assertEquals(1, left.size());
            assertEquals(Long.valueOf(target), left.get(0).getGroupId());

            // A sync that lists another host while a row is selected ends the selection.
            row(fragment, "target").performLongClick();
            // Saving a host directly and posting ConnectionsChangedEvent makes the list reload
            // with a new row. Idling delivers the event, and the selection made on target ends.
            saveHost("a", null, 22);
            EventBus.getInstance().post(new ConnectionsChangedEvent());
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(fragment.actionModeHelper.getActionMode());
        }
    }

    @Test
    public void thePickerReturnsTheHostsChosenInIt() {
        long prod = saveGroup("prod", null);
        saveHost("web", prod, 22);
        saveHost("db", null, 22);
        // The picker runs in a plain AppCompatActivity rather than the main screen and places its
        // chooser in the activity's content view.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> picked = new ArrayList<>();
        // PortKnocking is the connection type given to the chooser. Each chosen host's header text
        // is recorded in picked, in the order chosen.
        HostPickerView picker = new HostPickerView(activity, activity.getSupportFragmentManager(), android.R.id.content,
                BaseHostsFragment.ConnectionType.PortKnocking, host -> picked.add(host.getHeaderText()));
        FrameLayout pickerRow = new FrameLayout(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(pickerRow);
        // attachTo binds the picker to this frame: a click on the frame opens the chooser, and the
        // frame's hostTextView shows the chosen host.
        picker.attachTo(pickerRow);

        // Each tap on the row opens the hosts list; a tap on a host closes it and shows that host.
        pickerRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is the fragment the picker placed in the content view.
        BaseHostsFragment chooser = (BaseHostsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        row(chooser, "db").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a host removes the chooser, so no fragment remains.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals("db", ((TextView) pickerRow.findViewById(R.id.hostTextView)).getText().toString());

        pickerRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on a group inside the chooser opens the group rather than choosing it, so only web
        // is added, after db from the first round.
        row(chooser, "prod").performClick();
        row(chooser, "web").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("db", "web"), picked);
        assertEquals("web", ((TextView) pickerRow.findViewById(R.id.hostTextView)).getText().toString());
    }

}
