package com.server.auditor.ssh.client.ssh.terminal;

import static com.server.auditor.ssh.client.navigation.MainScreen.await;
import static com.server.auditor.ssh.client.navigation.MainScreen.nextStarted;
import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.completion.HistoryCompletionSource;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.valmenex.terminal.completion.CompletionProvider;
import com.valmenex.terminal.style.TerminalMetrics;
import com.valmenex.terminal.transport.ssh.TestSshServer;
import com.valmenex.terminal.view.TerminalView;

import org.apache.sshd.server.shell.ProcessShellFactory;
import org.greenrobot.eventbus.Subscribe;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The terminal screen as the app reaches it: saved hosts connected through ConnectionLauncher
 * against an in-process SSH server, the screen driven as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalScreenTest {

    /**
     * A fresh folder per test, passed to TestSshServer; the history tests write .bash_history into
     * it and expect the shell and the app to read that history back.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fills only while this instance is registered with EventBus, which happens just around the
     * tab close in the second-tab test; the copy-on-write list lets the add and the test's read of
     * its size run without a lock.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onConnectionsChanged(ConnectionsChangedEvent event) {
        events.add(event);
    }

    /**
     * Runs even when an assertion fails, so no activity built by MainScreen and no SSH session
     * carries over into the next test.
     */
    @After
    public void closeScreensAndSessions() {
        MainScreen.closeAll();
    }

    /** A subscription as the sync stores it: tabs and completion are pro features. */
    private static void premium() {
        // The expiry is one day (86,400,000 ms) after now, formatted as a UTC timestamp; commit
        // writes synchronously, so the reload on the next line already sees the new value.
        AppComponent.getInstance().getSharedPreferences().edit().putString("SA_SUB_VALID", TimeUtils
                .createUtcFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 86400000L))).commit();
        AppSettings.getInstance().reloadFromPreferences(AppComponent.getInstance().getSharedPreferences());
    }

    /** The first view with this id in any window of the app, the popups' included. */
    private static View findInWindows(int id) {
        // Every root registered with WindowManagerGlobal is searched, so popups attached as
        // separate windows, such as the completion list, are found too; hidden matches are
        // skipped, and null tells a polling await to keep waiting.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View found = WindowManagerGlobal.getInstance().getRootView(name).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /**
     * Each call posts a new identity and a new host, so two calls on one port give two distinct
     * hosts on the same server. The host is named "test", the text the hosts list row is found by,
     * and is read back as an application model through the id postItem returned.
     */
    private Host saveHost(int port, String password) {
        AppComponent component = AppComponent.getInstance();
        IdentityDBModel identity = new IdentityDBModel(USER, password, "", false);
        component.getIdentityApiAdapter().postItem(identity);
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(identity.convertToIdentity());
        ssh.setPort(port);
        long id = new ApiAdapter<>(component.getHostsDBAdapter()).postItem(
                new HostDBModel("test", "127.0.0.1", null, null, ssh, null));
        return component.getHostsDBAdapter().getApplicationModel(id);
    }

    /** Connects from a screen, as the host list does, and answers the host key question yes. */
    private void connect(Host host) throws Exception {
        // A bare Activity built only to serve as the launching screen; it is not registered with
        // MainScreen, so closeAll does not end it.
        ConnectionLauncher.connect(Robolectric.buildActivity(Activity.class).setup().get(), host);
        answerHostKey();
    }

    private static void answerHostKey() throws Exception {
        // nextStarted waits for the app to start SshUserInfoActivity and builds it; the latest
        // dialog is taken to be the host-key question, and its positive button is looked up by the
        // id that name's hashCode gives.
        nextStarted(SshUserInfoActivity.class);
        ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
    }

    private static TerminalSession page(TerminalActivity activity) throws Exception {
        // Waits until the fragment manager holds any fragment, then always returns the one at
        // index 0, so with two tabs only the first page is reached this way.
        await("page shown", () -> activity.getSupportFragmentManager().getFragments().size() > 0);
        return (TerminalSession) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static String screen(TerminalSession page) {
        // The emulator's buffer as text; tests split it on newlines to map a line of output to a
        // terminal row.
        return page.getTerminalView().getTerminalSession().getEmulator().getBuffer().toString();
    }

    private static void awaitScreen(final TerminalSession page, final String text) throws Exception {
        try {
            // On a timeout the buffer is appended to the message, so a failure shows what the
            // terminal actually held.
            await("screen shows " + text, () -> screen(page).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " in\n" + screen(page));
        }
    }

    private static View extraKey(TerminalActivity activity, String label) {
        // Extra keys carry their label as the view tag, for example "Ctrl+Z" or "/"; null comes
        // back when no key in the row has that tag.
        return activity.findViewById(R.id.additional_keyboard).findViewWithTag(label);
    }

    /** The saved host's row tapped in the main screen's hosts list; its terminal once the host key is accepted. */
    private TerminalActivity openFromHostsList(int port) throws Exception {
        // The host must be saved before launch so that the hosts list shows its row; tapping the
        // row starts the connection, and TerminalActivity is started only after the host key has
        // been accepted.
        saveHost(port, PASSWORD);
        BaseHostsFragment hosts = (BaseHostsFragment) MainScreen.section(MainScreen.launch().get());
        MainScreen.rowWithText(hosts.getView().findViewById(R.id.recycler_view), "test").performClick();
        answerHostKey();
        return nextStarted(TerminalActivity.class);
    }

    /**
     * A long press on the terminal at this cell, with the soft keyboard up: Robolectric shows none
     * (its visible frame is the whole display), so the screen is told so as the view would tell it.
     */
    private static void longPress(TerminalActivity activity, TerminalView view, int column, int row) {
        // Settling first lays out and draws the view so that its size and window position are
        // real. The cell's centre comes from the style's metrics: with 10 x 20 pixel cells, column
        // 0 and row 3 give x = 5 and y = 70. The hold of 1000 ms is long enough to count as a long
        // press.
        MainScreen.settle(view.getRootView());
        activity.new SelectionListener().onGestureModeChanged(view, true);
        TerminalMetrics metrics = SessionManager.getInstance().getTerminalSettings(activity.getSessionId()).getStyle();
        float x = (column + 0.5f) * metrics.getCharWidth();
        float y = (row + 0.5f) * metrics.getCharHeight();
        tap(view, x, y, 1000);
    }

    /** A finger on the view at (x, y), held this long, delivered through its window as the system does. */
    private static void tap(View view, float x, float y, long held) {
        int[] at = new int[2];
        // x and y are relative to the view; adding its location in the window turns them into
        // window coordinates, because the events enter at the root view.
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        // Both events share the down time; the up's event time is now + held, matching the fake
        // clock that idleFor moves forward in between, so gesture detectors measure the intended
        // hold.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + held, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        // A further second of fake time lets handlers posted with a delay after the up, such as
        // click or selection callbacks, run before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void awaitServerSize(TestSshServer server, TerminalView view) throws Exception {
        // The server's last recorded size, in the form "80x24", must equal the view's current
        // grid, meaning the terminal's size change has reached the server.
        await("the view's size on the server", () -> server.windowSizes.get(server.windowSizes.size() - 1)
                .equals(view.getColumns() + "x" + view.getRows()));
    }

    @Test
    public void underTheTabsTheTerminalShowsTheShellAtItsSizeAndALongPressCopiesAndPastes() throws Exception {
        // Called before the screen opens, because the tab layout asserted below appears only with
        // the subscription in place.
        premium();
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            TerminalActivity activity = openFromHostsList(server.port());
            TerminalSession page = page(activity);
            TerminalView view = page.getTerminalView();
            assertTrue(activity.findViewById(R.id.terminal_tab_layout).isShown());
            await("terminal laid out", () -> view.getHeight() > 0);
            // The shell alone expands $((6*7)), so "hi-42" on screen shows that the server ran the
            // command rather than merely echoing the keystrokes.
            view.sendText("echo hi-$((6*7))\n");
            awaitScreen(page, "hi-42");
            // Opening the host from the list raises its use counter from zero to one.
            assertEquals(1, AppComponent.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted().get(0).getUseCounter());
            awaitServerSize(server, view);
            // Every extra key in one line, which scrolls sideways.
            View keys = activity.findViewById(R.id.additional_keyboard);
            // The key row is wider than its parent, so it can only be a single line that scrolls
            // sideways; its height equal to one key's height confirms there is no second line.
            assertTrue(keys.getWidth() > ((View) keys.getParent()).getWidth());
            assertEquals(keys.findViewWithTag("Ctrl+Z").getHeight(), keys.getHeight());

            // A long press on the output selects it; the Copy row lies over the terminal, whose
            // rows stay; Copy puts the selection on the clipboard.
            int rows = view.getRows();
            // indexOf matches whole lines, so the row pressed is the output line itself, not the
            // echoed command line that contains "hi-42" as well.
            String[] lines = screen(page).split("\n");
            longPress(activity, view, 0, Arrays.asList(lines).indexOf("hi-42"));
            assertTrue(activity.findViewById(R.id.selection_copy).isShown());
            MainScreen.settle(view.getRootView());
            assertEquals(rows, view.getRows());
            activity.findViewById(R.id.selection_copy).performClick();
            String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
            // The selection grown from a single cell may cover only part of the word, so any
            // non-empty prefix of "hi-42" passes; the same string is then expected after the
            // paste.
            assertTrue(copied, !copied.isEmpty() && "hi-42".startsWith(copied));

            // A long press on blank space offers Paste, which types the clipboard.
            view.sendText("echo ");
            // The middle column of the bottom row is taken to be empty, which makes the menu offer
            // Paste instead of Copy.
            longPress(activity, view, view.getColumns() / 2, view.getRows() - 1);
            assertTrue(activity.findViewById(R.id.selection_paste).isShown());
            activity.findViewById(R.id.selection_paste).performClick();
            view.sendText("-pasted\n");
            awaitScreen(page, copied + "-pasted");
        }
    }

    @Test
    public void aTapOnTheTerminalShowsTheSoftKeyboard() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            TerminalActivity activity = openFromHostsList(server.port());
            // The mask keeps only the adjust bits, discarding the state bits, so the check is that
            // the window resizes when the keyboard appears.
            assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                    activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
            TerminalView view = page(activity).getTerminalView();
            MainScreen.settle(view.getRootView());
            // A 50 ms touch five pixels inside the bottom-left corner is a plain tap: it must
            // raise the keyboard and must not start a selection.
            tap(view, 5, view.getHeight() - 5, 50);
            assertTrue(shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
            assertFalse(activity.findViewById(R.id.selection_actions).isShown());
        }
    }

    @Test
    public void aLongPressOnAnExtraKeyEditsItsGroupAndTheRowShowsTheSavedKeys() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            TerminalActivity activity = openFromHostsList(server.port());
            // The arrow keys' group: its last key is taken off and "/" put in its place, in the
            // editor made again after a rotation.
            extraKey(activity, "Key_RightArrow").performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            activity = MainScreen.controllerOf(activity).recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            TerminalSession page = page(activity);
            Dialog editor = ShadowDialog.getLatestDialog();
            editor.findViewById(R.id.key_backspace).performClick();
            RecyclerView grid = editor.findViewById(R.id.grid_view_keys);
            // The grid is measured and laid out by hand at 480 x 3000 because a RecyclerView binds
            // its item views only during layout; without this step the "/" key would not exist to
            // be found by tag.
            grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 480, 3000);
            grid.findViewWithTag("/").performClick();
            editor.findViewById(R.id.save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(editor.isShowing());
            // Null means the row was rebuilt from the saved group and the removed arrow key no
            // longer has a view.
            assertNull(extraKey(activity, "Key_RightArrow"));

            // "a", the extra key, then "b": seeing "a/b" proves that the new key sends "/" into
            // the same command line.
            page.getTerminalView().sendText("echo a");
            extraKey(activity, "/").performClick();
            page.getTerminalView().sendText("b\n");
            awaitScreen(page, "a/b");
        }
    }

    @Test
    public void aHostWithJumpHostsConnectsThroughThem() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            Host jump = saveHost(server.port(), PASSWORD);
            Host target = saveHost(server.port(), PASSWORD);
            ContentValues chain = new ContentValues();
            // The chain row links the target's SSH config id to its jump hosts, held as a string
            // of host ids (here a single one); both hosts point at the one server, which therefore
            // serves as jump host and target.
            chain.put("ssh_config_id", target.getSafeSshProperties().getDbId());
            chain.put("host_ids", String.valueOf(jump.getId()));
            AppComponent.getInstance().getDatabaseHelper().getWritableDatabase().insert("chain_hosts", null, chain);

            // The jump host's key is asked first, then the target's through it.
            connect(target);
            // The second host-key question is the target's, asked through the tunnel; connect has
            // already answered the jump host's.
            nextStarted(SshUserInfoActivity.class);
            ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
            TerminalSession page = page(nextStarted(TerminalActivity.class));
            page.getTerminalView().sendText("echo via-$((6*7))\n");
            awaitScreen(page, "via-42");
        }
    }

    @Test
    public void secondConnectionOpensASecondTabAndTheTabMenuClosesIt() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            premium();
            Host host = saveHost(server.port(), PASSWORD);
            connect(host);
            TerminalActivity activity = nextStarted(TerminalActivity.class);
            // The host key is known by now: the second connection asks nothing.
            ConnectionLauncher.connect(activity, host);
            final android.support.design.widget.TabLayout tabs = activity.findViewById(R.id.terminal_tab_layout);
            await("two tabs", () -> tabs.getTabCount() == 2);
            assertEquals(2, SessionManager.getInstance().getActiveSessionIds().size());

            EventBus.getInstance().register(this);
            try {
                // The icon on the selected tab opens a popup menu in a window of its own; the loop
                // keeps the ListView of the last root in WindowManagerGlobal's list that has one.
                View tab = tabs.getTabAt(tabs.getSelectedTabPosition()).getCustomView();
                tab.findViewById(R.id.image).performClick();
                ListView menu = null;
                for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                    View root = WindowManagerGlobal.getInstance().getRootView(name);
                    menu = root instanceof ViewGroup && findList((ViewGroup) root) != null ? findList((ViewGroup) root) : menu;
                }
                // getView builds the row at position 3 afresh and clicks it; the test depends on
                // that row closing the tab, which the await and the session count then confirm.
                menu.getAdapter().getView(3, null, menu).performClick();
                await("one tab", () -> tabs.getTabCount() == 1);
            } finally {
                EventBus.getInstance().unregister(this);
            }
            assertEquals(1, SessionManager.getInstance().getActiveSessionIds().size());
            // At least one ConnectionsChangedEvent was posted while this instance was registered,
            // namely during the close.
            assertTrue(events.size() > 0);
        }
    }

    /**
     * Searches depth-first in child order and returns the first ListView found, or null when the
     * group holds none.
     */
    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ListView list = child instanceof ListView ? (ListView) child
                    : child instanceof ViewGroup ? findList((ViewGroup) child) : null;
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void wrongPasswordIsAskedAgainThenReported() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            // The stored password is refused by the server, so authentication falls back to asking
            // the user.
            connect(saveHost(server.port(), "wrong"));
            // The stored password is refused: the password is asked for, and asked again after a
            // cancel, until the server gives up and the failure is reported.
            int prompts = 0;
            // Stops at the first toast or after five prompts. Each pass cancels the prompt with
            // the dialog's negative button, then polls for up to 20 × 50 ms, one second, for
            // either the failure toast or the next prompt.
            while (ShadowToast.getTextOfLatestToast() == null && prompts < 5) {
                nextStarted(SshUserInfoActivity.class);
                ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
                prompts++;
                for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
            }
            // Two prompts or more mean the password was asked again after the first cancel.
            assertTrue(prompts >= 2);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Auth"));
            await("session closed", () -> SessionManager.getInstance().getActiveSessionIds().isEmpty());
        }
    }

    @Test
    public void completionOffersACommandFromTheShellHistoryAndInsertsIt() throws Exception {
        Files.write(new File(folder.getRoot(), ".bash_history").toPath(), "echo from-history\n".getBytes(StandardCharsets.UTF_8));
        premium();
        // The completion sources, as the main screen sets them.
        CompletionProvider.getInstance().setSessionSource(HistoryCompletionSource.getInstance());
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            // A shell on a terminal, which echoes what is typed (/bin/sh -c runs the first argument, the
            // whole command line: "script" alone would run the login shell and log to ./typescript).
            server.sshd.setShellFactory(channel -> new ProcessShellFactory("script -qfc '/bin/sh -i' /dev/null",
                    "script", "-qfc", "/bin/sh -i", "/dev/null").createShell(channel));
            connect(saveHost(server.port(), PASSWORD));
            TerminalSession page = page(nextStarted(TerminalActivity.class));
            await("history read", () -> HistoryCompletionSource.getInstance().getItems().toString().contains("from-history"));
            ViewTreeObserver observer = page.getTerminalView().getViewTreeObserver();
            // Taken before typing, so the count afterwards shows whether the popups removed what
            // they added.
            int listeners = layoutListeners(observer);

            // One character at a time, with a pause and an idle after each, so every keystroke
            // reaches the shell and its echo comes back before the next, and completion sees each
            // intermediate prefix.
            for (char c : "echo fr".toCharArray()) {
                page.getTerminalView().sendText(String.valueOf(c));
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            await("completion offered", () -> findInWindows(R.id.row1) != null);
            // The first suggestion row; clicking it inserts the completed command, and the newline
            // then runs it.
            findInWindows(R.id.row1).performClick();
            page.getTerminalView().sendText("\n");
            // The leading newline matches the output line, which begins with "from-history",
            // rather than the echoed command line, which begins with "echo".
            awaitScreen(page, "\nfrom-history");
            // The popups shown while typing let go of the terminal's layout once hidden.
            observer.dispatchOnGlobalLayout();
            assertEquals(listeners, layoutListeners(observer));
        }
    }

    private static int layoutListeners(ViewTreeObserver observer) {
        // The private listener list is read by reflection; null means no listener was ever added,
        // which counts as zero, and size is called reflectively because the list's type is
        // internal to the platform.
        Object listeners = ReflectionHelpers.getField(observer, "mOnGlobalLayoutListeners");
        return listeners == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    @Test
    public void sidePanelListsTheShellHistoryAndRunsASnippet() throws Exception {
        Files.write(new File(folder.getRoot(), ".bash_history").toPath(), "echo from-history\n".getBytes(StandardCharsets.UTF_8));
        AppComponent.getInstance().getSnippetApiAdapter().postItem(new SnippetDBModel("six", "echo snip-$((2*3))", false));

        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            connect(saveHost(server.port(), PASSWORD));
            TerminalActivity activity = nextStarted(TerminalActivity.class);
            TerminalSession page = page(activity);
            // The connection loads the history from the server on its own schedule, so the panel
            // is opened only after the command is present.
            await("history loaded", () -> page.getConnection().getHistoryCommands().contains("echo from-history"));

            activity.findViewById(R.id.open_side_panel).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView snippets = activity.findViewById(R.id.side_panel_recycler);
            // measure(0, 0) passes unspecified specs, and the manual layout at 600 x 800 makes the
            // adapter bind its rows, so that the holder at position 0, the one saved snippet,
            // exists to be clicked.
            snippets.measure(0, 0);
            snippets.layout(0, 0, 600, 800);
            snippets.findViewHolderForAdapterPosition(0).itemView.performClick();
            // The shell expands 2*3, so "snip-6" shows that the snippet's command actually ran on
            // the server.
            awaitScreen(page, "snip-6");
        }
    }
}
