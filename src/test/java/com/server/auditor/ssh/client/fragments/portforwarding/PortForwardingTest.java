/*
 * Drives the port forwarding list and editor under Robolectric as a user would, with tunnels
 * carried over a real SSH connection. Each test saves an identity and a host straight through the
 * database adapters. It then builds a bare activity holding the view ids the fragments look up,
 * and clicks, types and picks menu items, idling the main looper after each step so fragment
 * transactions and posted work finish. Started tunnels live in the SessionManager singleton, which
 * outlasts a test, so the after-method stops any still running. Rows are read by laying out the
 * RecyclerView and taking each holder's text.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static com.valmenex.terminal.transport.ssh.SshPortForwardingTransportTest.assertEchoes;
import static com.valmenex.terminal.transport.ssh.SshPortForwardingTransportTest.echoServer;
import static com.valmenex.terminal.transport.ssh.SshPortForwardingTransportTest.freePort;
import static com.server.auditor.ssh.client.fragments.snippets.SnippetsTest.knowHostKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The port forwarding rules list and rule editor in an AppCompat activity laid out like the main
 * screen (toolbar, content frame, add button), driven by taps and typing, with tunnels through
 * MINA sshd to a loopback echo server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortForwardingTest {

    /**
     * A fresh directory per test for the SSH server's files, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The shared component supplies the identity, host and rule adapters. The action handler built
     * in showRules is given the same rules adapter, so it works on the rules saved here.
     */
    private final AppComponent component = AppComponent.getInstance();
    /**
     * Set by showRules, which every test calls before touching the screen.
     */
    private AppCompatActivity activity;
    /**
     * Kept so that the action callback can refresh it and tests can reach its rule items and
     * selection manager.
     */
    private PFRulesFragment list;

    /**
     * SessionManager keeps tunnels for the whole process, so each one a test leaves running is
     * stopped here; otherwise it would keep its local port and session into later tests.
     */
    @After
    public void stopTunnels() {
        for (int id : SessionManager.getInstance().getActiveRuleIds()) {
            SessionManager.getInstance().stopPortForwarding(id);
        }
    }

    /** The rules list with the action handler the main screen gives it: edit opens the editor. */
    private void showRules() {
        // setup() takes the activity through create, start and resume, so the fragments committed
        // below are added to a running activity.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The layout is built in code with just the ids the rules screens look up in their
        // activity: a toolbar, the content frame every fragment replaces, the add menu, and the
        // add button that newRule clicks.
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(activity);
        toolbar.setId(R.id.toolbar);
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.content_frame);
        FloatingActionMenu addMenu = new FloatingActionMenu(activity);
        addMenu.setId(R.id.floating_action_menu);
        FloatingActionButton add = new FloatingActionButton(activity);
        add.setId(R.id.floating_action_button);
        root.addView(toolbar);
        // A fixed 480 by 1600 pixel frame gives the fragments a size to lay out in, though rows()
        // still measures the list itself.
        root.addView(content, new LinearLayout.LayoutParams(480, 1600));
        root.addView(addMenu);
        root.addView(add);
        activity.setContentView(root);
        list = new PFRulesFragment();
        // Whenever rules change, the callback refreshes this list; messages are dropped.
        list.setActionHandler(new PortForwardingRuleActions(activity, new PortForwardingRuleActions.RuleActionCallback() {
            @Override
            public void onRulesUpdated() {
                // list is a field assigned before open(list), so it is set by the time any rule
                // change calls back.
                list.refreshRules();
            }

            @Override
            public void showMessage(String message) {
            }
        }, component.getPFRulesDBAdapter()) {
            // Loading a rule for editing opens the editor in the content frame, stacked on the
            // list.
            @Override
            public void onRuleLoaded(long ruleId, RuleDBModel rule) {
                open(PortForwardingFragment.newInstance(rule));
            }
        });
        open(list);
    }

    /**
     * Replaces the content frame and records the change on the back stack. commit only schedules
     * the transaction, so the looper is idled to run it and create the fragment's view before the
     * caller looks for it.
     */
    private void open(android.support.v4.app.Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
                .addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Host saveHost(String title, int port) {
        IdentityDBModel identity = new IdentityDBModel(USER, PASSWORD, "", false);
        component.getIdentityApiAdapter().postItem(identity);
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(identity.convertToIdentity());
        ssh.setPort(port);
        long id = new ApiAdapter<>(component.getHostsDBAdapter()).postItem(
                new HostDBModel(title, "127.0.0.1", null, null, ssh, null));
        return component.getHostsDBAdapter().getApplicationModel(id);
    }

    /** The rows of the list shown in the content frame, laid out first. */
    private List<View> rows() {
        // Whatever fragment is in the content frame is searched, so this works for the rules list
        // and the host picker alike. A RecyclerView creates holders only during layout, so it is
        // measured and laid out at 480 by 3000 first; without that,
        // findViewHolderForAdapterPosition finds nothing. The height fits the few rows these tests
        // make, so each row gets a bound holder.
        RecyclerView recycler = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getView().findViewById(R.id.recycler_view);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 3000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            rows.add(recycler.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** Each row as its text: a header's title, a rule's description. */
    private List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows()) {
            View view = row.findViewById(id);
            // A row without the given id is taken as a TextView itself, which is how header rows
            // are read. So for two rules under one header, texts(R.id.footer_text) gives the
            // header title followed by each rule's description.
            texts.add(((TextView) (view != null ? view : row)).getText().toString());
        }
        return texts;
    }

    private View row(String description) {
        // indexOf gives -1 for text that is not shown, and get(-1) then throws, failing the test
        // at once.
        return rows().get(texts(R.id.footer_text).indexOf(description));
    }

    /**
     * Sets the field's text, then idles so anything the editor posts in reply, such as the save
     * icon's state, has run before the next step.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Save is an options menu item of the editor. Idling afterwards runs the resulting transaction
     * and refresh before rows are read.
     */
    private void save() {
        shadowOf(activity).clickMenuItem(R.id.save);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the editor from the add button and chooses the host in the picker. */
    private void newRule(String host) {
        // Each click here commits a fragment or posts work, so the looper is idled between them.
        // The add button opens the editor, the picker root opens the host list, and the row whose
        // header text matches the title chooses that host.
        activity.findViewById(R.id.floating_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.host_picker_root).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows().get(texts(R.id.header_text).indexOf(host)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of a popup menu's window. */
    private static ListView listIn(View view) {
        // Descends through the first child of each group until it reaches a ListView; a view on
        // that path that is neither a list nor a group throws ClassCastException.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        return listIn(((android.view.ViewGroup) view).getChildAt(0));
    }

    /**
     * Checks up to 150 times. Each round moves the main looper's clock 100 ms forward to run due
     * tasks and sleeps 50 ms of real time so the SSH and socket threads can progress, which is
     * about 7.5 seconds of real waiting at most. The last check reports what on failure.
     */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(what, condition.call());
    }

    /**
     * True when no connection can be made, which after a stop means nothing listens on the port;
     * any exception counts as refused.
     */
    private static boolean refused(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @Test
    public void aLocalRuleMadeInTheEditorIsListedAndCarriesBytesWhileStarted() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot()); ServerSocket echo = echoServer()) {
            knowHostKey(server);
            saveHost("box", server.port());
            showRules();
            // The local port is chosen before typing so that the test can connect to the tunnel's
            // listener later.
            int port = freePort();
            newRule("box");
            type(R.id.editForLPort, String.valueOf(port));
            type(R.id.editForHost, "127.0.0.1");
            type(R.id.editForRPort, String.valueOf(echo.getLocalPort()));
            // A whole rule makes saving possible: the save icon is full.
            assertEquals(255, shadowOf(activity).getOptionsMenu().findItem(R.id.save).getIcon().getAlpha());
            save();
            String description = "L " + port + ":127.0.0.1:" + echo.getLocalPort();
            assertEquals(Arrays.asList(activity.getString(R.string.inactive_pf_rules), description), texts(R.id.footer_text));

            row(description).performClick();
            // Both the header turning active and the session connecting are awaited, because the
            // session connects on its own thread.
            await("started", () -> texts(R.id.footer_text).get(0).equals(activity.getString(R.string.active_pf_rules))
                    && SessionManager.getInstance().getRuleSession(list.ruleItems.get(0).getId()).isConnected());
            try (Socket socket = new Socket("127.0.0.1", port)) {
                assertEchoes(socket);
            }

            // Closing must both free the local port and move the rule back under the inactive
            // header.
            row(description).findViewById(R.id.button_close).performClick();
            await("stopped", () -> refused(port) && texts(R.id.footer_text).get(0).equals(activity.getString(R.string.inactive_pf_rules)));
        }
    }

    /**
     * A stored local rule sits next to the new dynamic one, so the list has to show two groups:
     * the started dynamic rule under the active header first, then the local one under the
     * inactive header.
     */
    @Test
    public void aDynamicRuleCarriesASocksConnectionToTheEchoServer() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot()); ServerSocket echo = echoServer()) {
            knowHostKey(server);
            Host box = saveHost("box", server.port());
            // A stopped rule saved before the dynamic one.
            new ApiAdapter<>(component.getPFRulesDBAdapter()).postItem(new RuleDBModel(box.getId(), "Local Rule", "127.0.0.1", 8080, "localhost", 80));
            showRules();
            int port = freePort();
            newRule("box");
            activity.findViewById(R.id.rule_type_layout).performClick();
            // The rule types appear in a popup window whose content holds the list.
            ListView types = listIn(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView());
            types.performItemClick(null, 2, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(activity.findViewById(R.id.editForHost).isShown());
            // The help panel about the rule types opens and closes.
            activity.findViewById(R.id.pf_rule_type_about).performClick();
            assertTrue(activity.findViewById(R.id.pf_help_image_view).isShown());
            activity.findViewById(R.id.pf_rule_type_about).performClick();
            assertFalse(activity.findViewById(R.id.pf_help_image_view).isShown());
            type(R.id.editForLPort, String.valueOf(port));
            save();

            row("D 127.0.0.1:" + port).performClick();
            await("started", () -> SessionManager.getInstance().getActiveRuleIds().size() == 1
                    && SessionManager.getInstance().getRuleSession(list.ruleItems.get(0).getId()).isConnected());
            assertEquals(Arrays.asList(activity.getString(R.string.active_pf_rules), "D 127.0.0.1:" + port,
                    activity.getString(R.string.inactive_pf_rules), "L 8080:localhost:80"), texts(R.id.footer_text));
            // A SOCKS proxy at the tunnel's local port makes the socket ask the tunnel to reach
            // the echo server, so the echo proves the traffic went through the dynamic tunnel.
            Proxy socks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
            try (Socket socket = new Socket(socks)) {
                socket.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
                assertEchoes(socket);
            }
        }
    }

    /**
     * No tunnel is started in this test, so port 22 needs no server. Saving without a local port
     * marks the field as required and stores nothing; once it is filled, the rule is saved.
     * Editing from the action mode changes that rule in place, leaving two rules. Selecting both
     * rules before delete removes both, and the header goes with them.
     */
    @Test
    public void theEditorRefusesAMissingPortEditsInPlaceAndTheActionModeDeletes() throws Exception {
        saveHost("box", 22);
        showRules();
        newRule("box");
        type(R.id.editForHost, "127.0.0.1");
        type(R.id.editForRPort, "80");
        save();
        assertEquals(activity.getString(R.string.required_field),
                ((MaterialEditText) activity.findViewById(R.id.editForLPort)).getError().toString());
        assertTrue(component.getPFRulesDBAdapter().getItemListWhichNotDeleted().isEmpty());

        type(R.id.editForLPort, "8080");
        save();
        newRule("box");
        type(R.id.editForLPort, "9090");
        type(R.id.editForHost, "127.0.0.1");
        type(R.id.editForRPort, "90");
        save();
        assertEquals(Arrays.asList("Inactive", "L 8080:127.0.0.1:80", "L 9090:127.0.0.1:90"), texts(R.id.footer_text));

        // A long click starts selection with that row; the edit item then opens the editor filled
        // with the rule's values.
        row("L 8080:127.0.0.1:80").performLongClick();
        list.selectionManager.getActionMode().getMenu().performIdentifierAction(R.id.edit, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8080", ((EditText) activity.findViewById(R.id.editForLPort)).getText().toString());
        type(R.id.editForLPort, "8081");
        save();
        assertEquals(Arrays.asList("Inactive", "L 8081:127.0.0.1:80", "L 9090:127.0.0.1:90"), texts(R.id.footer_text));
        assertEquals(2, component.getPFRulesDBAdapter().getItemListWhichNotDeleted().size());

        row("L 8081:127.0.0.1:80").performLongClick();
        // The flip area of the second row adds it to the selection, so delete acts on both rules.
        row("L 9090:127.0.0.1:90").findViewById(R.id.checkLayoutFlipAnimation).performClick();
        list.selectionManager.getActionMode().getMenu().performIdentifierAction(R.id.delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // With no rules left, even the header row is gone, so the list is empty.
        assertEquals(Arrays.asList(), texts(R.id.footer_text));
        assertTrue(component.getPFRulesDBAdapter().getItemListWhichNotDeleted().isEmpty());
    }
}
