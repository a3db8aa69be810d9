/*
 * Runs the snippets and terminals features through the real main screen, launched and navigated by
 * MainScreen, with SSH sessions to an in-process server and knocks sent to loopback sockets.
 * Before launching, showSnippets writes a subscription time and a logged-in account into shared
 * preferences and reloads AppSettings. Rows of each RecyclerView are read by laying it out and
 * taking each holder's header text. await alternates moving the main looper's clock with real
 * sleeps, so both posted UI work and network threads progress. Robolectric only records activity
 * starts, so the tests take those intents from the application and build the activities
 * themselves.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Snippets, port knocking, snippet runs and the terminals list, opened from the main screen's
 * drawer; driven by taps, the menus and typing, against MINA sshd and loopback listeners.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnippetsTest {

    /**
     * Each test's SSH server keeps its files here; the folder is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric records activity starts on the application, so started intents are read from
     * here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppComponent component = AppComponent.getInstance();
    private AppCompatActivity activity;
    /**
     * Kept by showSnippets so a test can take the main screen through pause, stop, restart and
     * resume.
     */
    private ActivityController<SshNavigationDrawerActivity> screen;

    /**
     * MainScreen.closeAll runs after every test. The spinner property is global to the JVM, so
     * clearing it limits it to the port knocking test.
     */
    @After
    public void closeSessions() {
        MainScreen.closeAll();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The snippets, opened from the main screen's drawer (a logged-in premium account has them). */
    private SnippetListFragment showSnippets() {
        // premium() runs before launch, so the main screen starts with the subscription time
        // already loaded.
        premium();
        // The account's calls find no server and change nothing.
        component.getSharedPreferences().edit().putString(RetrofitHelper.PREF_BASE_URL, "http://127.0.0.1:1/").commit();
        // The account's key is saved and AppSettings is reloaded from the preferences, so the key
        // is known before the account is marked logged in.
        new ApiKey("ann@example.com", "k3y").saveToPreferences(component.getSharedPreferences().edit()).commit();
        AppSettings.getInstance().reloadFromPreferences(component.getSharedPreferences());
        AppSettings.getInstance().setLoggedIn(true);
        // launch gives the controller, kept for lifecycle steps; open returns the fragment shown
        // for the drawer entry titled Snippets.
        screen = MainScreen.launch();
        activity = screen.get();
        return (SnippetListFragment) MainScreen.open((SshNavigationDrawerActivity) activity, "Snippets");
    }

    /**
     * Stores a UTC time one day ahead (86400000 ms is 24 hours) under SA_SUB_VALID in the pattern
     * yyyy-MM-dd'T'HH:mm:ss, then reloads AppSettings so the stored value is read.
     */
    private static void premium() {
        AppComponent.getInstance().getSharedPreferences().edit().putString("SA_SUB_VALID", TimeUtils
                .createUtcFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L))).commit();
        AppSettings.getInstance().reloadFromPreferences(AppComponent.getInstance().getSharedPreferences());
    }

    /** The server's key as an accepted one, so that connections ask nothing about it. */
    public static void knowHostKey(TestSshServer server) throws Exception {
        String key = PublicKeyEntry.toString(server.sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
        Files.write(SessionManager.getInstance().getKnownHostsFile().toPath(),
                ("[127.0.0.1]:" + server.port() + " " + key + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }

    /**
     * Takes the password as a parameter, so one host can carry a wrong one; each host gets its own
     * saved identity.
     */
    private Host saveHost(String title, int port, String password) {
        IdentityDBModel identity = new IdentityDBModel(USER, password, "", false);
        component.getIdentityApiAdapter().postItem(identity);
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(identity.convertToIdentity());
        ssh.setPort(port);
        long id = new ApiAdapter<>(component.getHostsDBAdapter()).postItem(
                new HostDBModel(title, "127.0.0.1", null, null, ssh, null));
        return component.getHostsDBAdapter().getApplicationModel(id);
    }

    /** The list's rows, each as its title (headers included), laid out first. */
    private static List<View> rows(View screen) {
        // Takes any root view, not just the content frame, so pages of child fragments can be read
        // too. The list is laid out at 480 by 3000 first, because holders exist only after layout.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /**
     * Header rows have no child with the id and are TextViews themselves, so the row's own text is
     * used.
     */
    private static String text(View row, int id) {
        View view = row.findViewById(id);
        return ((TextView) (view != null ? view : row)).getText().toString();
    }

    private static List<String> titles(View screen) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(screen)) {
            titles.add(text(row, R.id.header_text));
        }
        return titles;
    }

    /**
     * A title that is not shown gives index -1, and get then throws, failing the test.
     */
    private static View row(View screen, String title) {
        return rows(screen).get(titles(screen).indexOf(title));
    }

    /**
     * Does not idle the looper; callers idle or await when the screen must react.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Looked up afresh on each call, because every section change replaces the fragment in the
     * content frame.
     */
    private View shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    /** A row of the port knocking editor's steps, laid out first. */
    private View step(int position) {
        // Idles first, so a step just added has been bound before the list is laid out and its
        // holder taken.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView steps = activity.findViewById(R.id.portKnockingRuleRecycler);
        steps.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        steps.layout(0, 0, 480, 3000);
        return steps.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Sets a step's type and port (or pause) as typed in its dialog; a new step is added first. */
    private void setStep(int position, int type, int value) {
        // Position 1 is the step the editor starts with. For a later position, the add button in
        // the row at that position, which must already exist, is clicked first. Spinner index and
        // value map to the saved expression: index 0 is TCP, 1 is UDP and 2 a pause. So the steps
        // (0, a), (1, b), (2, 300), (0, c) are saved as "a:TCP,b:UDP,300:P,c:TCP".
        if (position > 1) {
            step(position).findViewById(R.id.add_line_button).performClick();
        }
        ((android.widget.Spinner) step(position).findViewById(R.id.typeSpinner)).setSelection(type);
        step(position).findViewById(R.id.portValue).performClick();
        // The value is typed into the dialog that tapping the value opens, and the dialog's
        // positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text1)).setText(String.valueOf(value));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main thread's tasks as their time comes. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Up to 150 rounds of moving the main looper 100 ms ahead and sleeping 50 ms of real time,
        // so timed UI work and the SSH and socket threads both progress; the last check names what
        // failed.
        for (int i = 0; i < 150 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(what, condition.call());
    }

    private Intent nextStarted(Class<?> type) {
        Intent intent;
        // Takes started intents off Robolectric's queue until it finds one for the given class.
        // Intents passed over are consumed and lost, and null means none has started yet.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent awaitStarted(Class<?> type) throws Exception {
        // The one-element array lets the lambda keep an intent it found; once it is set, the
        // condition stays true without taking more intents off the queue.
        final Intent[] found = new Intent[1];
        await("started " + type.getSimpleName(), () -> found[0] != null || (found[0] = nextStarted(type)) != null);
        return found[0];
    }

    /**
     * Two snippets made from the add menu are listed by name under the Shell header. A search for
     * "BET" keeps only beta, so matching ignores case. Newest-first sorting puts beta ahead of
     * alpha. Alpha is renamed gamma through the action mode's edit, and beta is deleted from it,
     * leaving gamma alone in the database.
     */
    @Test
    public void aSnippetCreatedIsListedFoundSortedEditedAndDeleted() throws Exception {
        SnippetListFragment list = showSnippets();
        for (String title : Arrays.asList("alpha", "beta")) {
            MainScreen.tapAddItem(activity, R.string.new_snippet);
            type(R.id.editForTitleOfSnippet, title);
            type(R.id.editForSnippetScript, "echo " + title);
            // A script makes saving possible: the save icon is full.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(255, shadowOf(activity).getOptionsMenu().findItem(R.id.save).getIcon().getAlpha());
            shadowOf(activity).clickMenuItem(R.id.save);
            shadowOf(Looper.getMainLooper()).idle();
        }
        await("both listed by name", () -> titles(shown()).equals(Arrays.asList("Shell", "alpha", "beta")));

        // The options menu is built into a PopupMenu's menu, a real Menu the test holds, so the
        // search item's action view can be expanded and given a query.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        list.onCreateOptionsMenu(menu, activity.getMenuInflater());
        menu.findItem(R.id.search).expandActionView();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("BET", false);
        assertEquals(Arrays.asList("Shell", "beta"), titles(shown()));
        // Collapsing the search and clearing the query shows the whole list again before the sort
        // step.
        menu.findItem(R.id.search).collapseActionView();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("", false);

        // Newest first.
        shadowOf(activity).clickMenuItem(R.id.sort_type);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        await("sorted by date", () -> titles(shown()).equals(Arrays.asList("Shell", "beta", "alpha")));

        row(shown(), "alpha").performLongClick();
        // A long click opens the action mode with that row selected; its edit item opens the
        // editor with the snippet's script filled in.
        list.actionModeController.getActionMode().getMenu().performIdentifierAction(R.id.edit, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("echo alpha", ((EditText) activity.findViewById(R.id.editForSnippetScript)).getText().toString());
        type(R.id.editForTitleOfSnippet, "gamma");
        shadowOf(activity).clickMenuItem(R.id.save);
        shadowOf(Looper.getMainLooper()).idle();
        await("edited", () -> titles(shown()).equals(Arrays.asList("Shell", "beta", "gamma")));

        row(shown(), "beta").performLongClick();
        list.actionModeController.getActionMode().getMenu().performIdentifierAction(R.id.delete, 0);
        await("deleted", () -> titles(shown()).equals(Arrays.asList("Shell", "gamma")));
        // Only rows not marked deleted are counted.
        List<SnippetDBModel> left = component.getSnippetDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, left.size());
        assertEquals("gamma", left.get(0).getTitle());
    }

    /**
     * Three hosts on one server, the third with a wrong password, run a snippet that prints
     * out-$((6*7)). The shell works that out to out-42, so finding "out-42" in a buffer shows that
     * a shell ran the script rather than echoing its text. Two hosts print it and end with exit
     * code 0. The third counts as completed with one error and a refused connection.
     */
    @Test
    public void aSnippetRunOnHostsReportsEachHostsOutputAndExitStatusAndTheOneThatFailed() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            premium();
            knowHostKey(server);
            saveHost("one", server.port(), PASSWORD);
            saveHost("two", server.port(), PASSWORD);
            saveHost("bad", server.port(), "wrong");
            component.getSnippetApiAdapter().postItem(new SnippetDBModel("answer", "echo out-$((6*7))", true));
            showSnippets();
            await("listed", () -> titles(shown()).contains("answer"));
            row(shown(), "answer").performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The hosts page: three hosts chosen, sessions closed after the run.
            SnippetExecutorFragment executor = (SnippetExecutorFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            // The executor's first child fragment is its hosts page.
            View hostsPage = executor.getChildFragmentManager().getFragments().get(0).getView();
            for (String title : Arrays.asList("one", "two", "bad")) {
                row(hostsPage, title).performClick();
            }
            ((android.support.v7.widget.SwitchCompat) activity.findViewById(R.id.execution_switcher)).setChecked(true);
            activity.findViewById(R.id.run_snippet).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The run screen is only recorded as an intent, so it is built here from that intent.
            AppCompatActivity run = Robolectric.buildActivity(SnippetProcessingActivity.class,
                    awaitStarted(SnippetProcessingActivity.class)).setup().get();
            List<TerminalSession> sessions = new ArrayList<>();
            // One session exists per chosen host, including the one with the wrong password.
            for (int id : SessionManager.getInstance().getActiveSessionIds()) {
                sessions.add(SessionManager.getInstance().getSession(id));
            }
            assertEquals(3, sessions.size());
            ViewSwitcher buttons = run.findViewById(R.id.buttons_switcher);
            // The refused password is asked for again after each cancel, until the server gives up.
            await("done", () -> {
                Intent prompt = nextStarted(SshUserInfoActivity.class);
                if (prompt != null) {
                    Robolectric.buildActivity(SshUserInfoActivity.class, prompt).setup();
                    ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
                }
                return buttons.getCurrentView().getId() == R.id.done_snippet_execution;
            });

            // The summary counts the failed host among the completed ones and reports its error
            // separately.
            View screen = run.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
            assertEquals("3 of 3 completed, 1 error", ((TextView) run.findViewById(R.id.snippet_summary_status)).getText().toString());
            assertEquals("Exit code 0", text(row(screen, "one"), R.id.footer_text));
            assertEquals("Exit code 0", text(row(screen, "two"), R.id.footer_text));
            assertEquals(run.getString(R.string.snippet_status_connection_refused), text(row(screen, "bad"), R.id.footer_text));
            // Only the two hosts that logged in can have printed the output.
            int printed = 0;
            for (TerminalSession session : sessions) {
                printed += session.getEmulator().getBuffer().toString().contains("out-42") ? 1 : 0;
            }
            assertEquals(2, printed);
            assertTrue(SessionManager.getInstance().getActiveSessionIds().isEmpty());
            // The latest toast reports the failed authentication.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Auth"));
        }
    }

    /**
     * A terminal to the host is opened first. The snippet is then sent to that open session from
     * the terminals page, and the terminal screen started for it shows the shell's output,
     * "snip-42" from $((6*7)).
     */
    @Test
    public void aSnippetSentIntoAnOpenTerminalShowsItsOutputOnThatScreen() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            knowHostKey(server);
            Host host = saveHost("web", server.port(), PASSWORD);
            component.getSnippetApiAdapter().postItem(new SnippetDBModel("answer", "echo snip-$((6*7))", false));
            showSnippets();
            ConnectionLauncher.connect(activity, host);
            // Waiting here also takes the terminal intent from connect off the queue, so the later
            // await finds the one that the snippet run starts.
            awaitStarted(TerminalActivity.class);
            await("listed", () -> titles(shown()).contains("answer"));
            row(shown(), "answer").performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // Left for another app on the terminals page and come back to: the hosts page, with its switch.
            ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
            // The controller takes the activity through leaving and coming back, as switching to
            // another app would.
            screen.pause().stop().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.findViewById(R.id.execution_switcher).isShown());
            ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
            shadowOf(Looper.getMainLooper()).idle();
            SnippetExecutorFragment executor = (SnippetExecutorFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            // The executor's second child fragment is the terminals page.
            View terminalsPage = executor.getChildFragmentManager().getFragments().get(1).getView();
            await("session listed", () -> rows(terminalsPage).size() == 1);
            // Tapping the session's row makes it the target of the run.
            rows(terminalsPage).get(0).findViewById(R.id.clickable_layout).performClick();
            activity.findViewById(R.id.run_snippet).performClick();

            TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class,
                    awaitStarted(TerminalActivity.class)).setup().get();
            await("output shown", () -> {
                List<android.support.v4.app.Fragment> pages = terminal.getSupportFragmentManager().getFragments();
                // This is the app's terminal page fragment, not the transport session imported
                // above; the session behind its view holds the emulator buffer that is searched.
                return !pages.isEmpty() && ((com.server.auditor.ssh.client.ssh.terminal.TerminalSession) pages.get(0))
                        .getTerminalView().getTerminalSession().getEmulator().getBuffer().toString().contains("snip-42");
            });
        }
    }

    /**
     * Three loopback listeners, TCP, UDP and TCP, each note the first knock they get. The
     * sequence, saved as TCP, UDP, a pause of 300 and TCP, must reach them in that order with the
     * pause between, and the run must report the host as finished.
     */
    @Test
    public void aPortKnockingSequenceKnocksInItsOrderAndTheHostCountsAsFinished() throws Exception {
        // Written by the listener threads and read by the test thread, so a list that allows that
        // is used.
        final List<String> knocks = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick free ports. The sockets are closed at the end, which ends
        // any listener thread still blocked.
        try (ServerSocket first = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
             DatagramSocket second = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
             ServerSocket third = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            for (ServerSocket socket : Arrays.asList(first, third)) {
                new Thread(() -> {
                    try {
                        // One accepted connection counts as one knock; each thread notes it and
                        // ends.
                        socket.accept().close();
                        knocks.add("tcp " + socket.getLocalPort());
                    } catch (Exception ignored) {
                        // closed at the end
                    }
                }).start();
            }
            new Thread(() -> {
                try {
                    // Blocks until one datagram arrives; its content is not checked.
                    second.receive(new DatagramPacket(new byte[16], 16));
                    knocks.add("udp " + second.getLocalPort());
                } catch (Exception ignored) {
                    // closed at the end
                }
            }).start();
            // Knocks go to the listeners' ports, so the host's port 22 needs no server.
            saveHost("web", 22, PASSWORD);
            // A spinner tells its choice after its layout, as on a device.
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
            showSnippets();
            MainScreen.tapAddItem(activity, R.string.new_port_knocking);
            type(R.id.editForTitleOfSnippet, "knock");
            setStep(1, 0, first.getLocalPort());
            setStep(2, 1, second.getLocalPort());
            setStep(3, 2, 300);
            setStep(4, 0, third.getLocalPort());
            shadowOf(activity).clickMenuItem(R.id.save);
            shadowOf(Looper.getMainLooper()).idle();
            await("listed", () -> titles(shown()).equals(Arrays.asList("Port knocking", "knock")));
            // The steps are saved in order as one expression of port:type pairs, with the pause
            // written as its value followed by P.
            assertEquals(first.getLocalPort() + ":TCP," + second.getLocalPort() + ":UDP,300:P," + third.getLocalPort() + ":TCP",
                    component.getPortKnockingDBAdapter().getItemListWhichNotDeleted().get(0).getExpression());
            // Tapping the sequence opens a picker whose first child page lists the hosts to knock
            // on.
            row(shown(), "knock").performClick();
            shadowOf(Looper.getMainLooper()).idle();

            PortKnockingPickerFragment picker = (PortKnockingPickerFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            row(picker.getChildFragmentManager().getFragments().get(0).getView(), "web").performClick();
            activity.findViewById(R.id.run_port_knocking).performClick();
            await("finished", () -> activity.findViewById(R.id.snippet_summary_status) != null
                    && ((TextView) activity.findViewById(R.id.snippet_summary_status)).getText().toString().equals("1 of 1 completed"));
            // The first two knocks follow each other at once, and the servers' threads may note them in
            // either order; the third comes after the pause.
            assertEquals(new java.util.HashSet<>(Arrays.asList("tcp " + first.getLocalPort(), "udp " + second.getLocalPort())),
                    new java.util.HashSet<>(knocks.subList(0, 2)));
            assertEquals(Arrays.asList("tcp " + third.getLocalPort()), knocks.subList(2, knocks.size()));
            assertEquals(activity.getString(R.string.port_knocking_success_state), text(row(shown(), "web"), R.id.footer_text));
            // The run screen covers the list, and no add button covers its Done.
            assertNotNull(shown().getBackground());
            assertTrue(((FloatingActionMenu) activity.findViewById(R.id.floating_action_menu)).isMenuButtonHidden());
            // Done goes back to the list, with its own add menu again.
            activity.findViewById(R.id.done_snippet_execution).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("Port knocking", "knock"), titles(shown()));
            assertFalse(((FloatingActionMenu) activity.findViewById(R.id.floating_action_menu)).isMenuButtonHidden());
            // The add menu works again: choosing a new snippet opens its editor.
            MainScreen.tapAddItem(activity, R.string.new_snippet);
            assertNotNull(activity.findViewById(R.id.editForTitleOfSnippet));
        }
    }

    /**
     * Two sessions opened from the main screen appear in the terminals list, and the grid view
     * shows a preview of each. Closing one leaves the other, closing all empties the list and
     * shows its hint, and the quick connect band then opens quick connect.
     */
    @Test
    public void theTerminalsListShowsTheOpenSessionsAndClosesOneThenAll() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            knowHostKey(server);
            // The main screen is launched directly, without the subscription and account setup of
            // showSnippets.
            activity = MainScreen.launch().get();
            ConnectionLauncher.connect(activity, saveHost("one", server.port(), PASSWORD));
            ConnectionLauncher.connect(activity, saveHost("two", server.port(), PASSWORD));
            MainScreen.open((SshNavigationDrawerActivity) activity, "Terminals");
            // The titles hold only session rows here, so a size of two means both connections are
            // listed.
            await("two open", () -> titles(shown()).size() == 2);
            // The grid shows each session's screen.
            shadowOf(activity).clickMenuItem(R.id.change_view);
            await("previews", () -> {
                for (View row : rows(shown())) {
                    // Every row's preview must be shown before the grid counts as ready.
                    if (!row.findViewById(R.id.preview_image).isShown()) {
                        return false;
                    }
                }
                return true;
            });

            row(shown(), "one").findViewById(R.id.button_close).performClick();
            await("one left", () -> titles(shown()).equals(Arrays.asList("two")));

            shadowOf(activity).clickMenuItem(R.id.close_all_connections);
            await("none left", () -> titles(shown()).isEmpty());
            assertTrue(shown().findViewById(R.id.empty_hint_text).isShown());
            // The session manager must agree with the list and hold no sessions.
            assertTrue(SessionManager.getInstance().getActiveSessionIds().isEmpty());

            // The quick connect band opens quick connect.
            shown().findViewById(R.id.quick_connect_layout).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(MainScreen.section((SshNavigationDrawerActivity) activity) instanceof QuickConnectFragment);
        }
    }
}
