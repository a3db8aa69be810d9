/*
 * Drives the SFTP file browser end to end under Robolectric. A bare activity gets the tab strip
 * and content frame the browser fragment expects, and a host saved in the app database points at
 * an in-process SSH server rooted in a temporary folder. The tests click through the host picker,
 * the host-key prompt, the action mode and the dialogs as a user would. Results are checked both
 * on screen, by reading the laid-out rows of each pane's list, and on disk in the server folder
 * and in device storage. Background work is awaited by polling while the main looper advances, and
 * every activity controller is recorded so teardown can destroy it and close any sessions left
 * open.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.valmenex.terminal.transport.local.SftpSessionLocalChannel;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The two-pane file browser (in an activity with the main screen's tab strip and content frame)
 * with device storage and an in-process SFTP server, and the terminal's SFTP panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SftpBrowserTest {

    /**
     * Gives each test a fresh directory, deleted afterwards, used as the SSH server's root so
     * host-side results can be read as real files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers added here are paused, stopped and destroyed in teardown; a copy-on-write list
     * iterates over a snapshot, so adding to it during iteration cannot throw.
     */
    private final List<ActivityController<?>> started = new CopyOnWriteArrayList<>();

    /** The main screen's part the browser needs: the content frame, the tab strip, the action mode. */
    public static class BrowserActivity extends AppCompatActivity {
        /**
         * Set when a long press starts the support action mode; act reads its menu, so act must
         * only run after select has started a mode.
         */
        ActionMode actionMode;

        @Override
        public void onSupportActionModeStarted(ActionMode mode) {
            // The super call runs first so AppCompatActivity handles the mode before it is
            // captured.
            super.onSupportActionModeStarted(mode);
            actionMode = mode;
        }
    }

    @Before
    public void grantStorage() {
        // Granted before each test so the device pane can list and write external storage without
        // the permission being refused.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void closeScreensAndSessions() {
        // Destroys every screen a test registered, in registration order, so no activity outlives
        // its test.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // Sessions belong to the SessionManager singleton and outlive activities; closing each
        // here keeps a later test from seeing leftover active ids.
        for (int id : SessionManager.getInstance().getActiveSessionIds()) {
            SessionManager.getInstance().closeSession(id, false);
        }
    }

    static void idle() {
        // Runs the tasks queued on the paused main looper that are due now, without advancing its
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls up to 150 times; each round advances the looper's clock by 100 ms and sleeps 100
        // ms of real time so server and worker threads progress, giving roughly 15 seconds in all.
        for (int i = 0; i < 150 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The condition is checked once more after the loop, so a timeout fails with the given
        // label instead of returning quietly.
        assertTrue(what, condition.call());
    }

    static long saveHost(int port) {
        // Stores an identity with the test server's user and password first, because the host's
        // SSH properties refer to it; the return value is the id postItem gives the new host.
        AppComponent component = AppComponent.getInstance();
        IdentityDBModel identity = new IdentityDBModel(USER, PASSWORD, "", false);
        component.getIdentityApiAdapter().postItem(identity);
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(identity.convertToIdentity());
        ssh.setPort(port);
        // The title lab is the text pickHost later looks for in the picker's list.
        return new ApiAdapter<>(component.getHostsDBAdapter()).postItem(new HostDBModel("lab", "127.0.0.1", null, null, ssh, null));
    }

    /** The device storage folder the browser starts in. */
    static File storage() {
        // The local SFTP channel's home directory is the folder the device pane opens first; it is
        // created if absent so files can be written before the browser starts.
        File home = new File(new SftpSessionLocalChannel().getHomeDirectory());
        home.mkdirs();
        return home;
    }

    /** The names of a list's rows, laid out. */
    static List<String> rows(RecyclerView list) {
        // Measures and lays out the list at 480 by 4000 pixels, tall enough that every row of
        // these small listings gets a bound view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row's title is the item view itself when that is a TextView, otherwise its
            // header_text child; an unbound position or a non-text view yields an empty string, so
            // indexes still match adapter positions.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View title = holder == null ? null : holder.itemView instanceof TextView ? holder.itemView
                    : holder.itemView.findViewById(R.id.header_text);
            names.add(title instanceof TextView ? ((TextView) title).getText().toString() : "");
        }
        return names;
    }

    static View row(RecyclerView list, String name) {
        // When no row has this name, indexOf gives -1, the holder lookup gives null and the
        // dereference throws; callers await the row first.
        return list.findViewHolderForAdapterPosition(rows(list).indexOf(name)).itemView;
    }

    static RecyclerView list(SftpFileFragment pane) {
        return pane.getView().findViewById(R.id.sftp_recyclerView);
    }

    static String path(SftpFileFragment pane) {
        return ((TextView) pane.getView().findViewById(R.id.sftp_path_text)).getText().toString();
    }

    static void awaitRows(final SftpFileFragment pane, final String name, final boolean shown) throws Exception {
        // The view and adapter checks come first because polling can start before the pane has
        // created either; with shown false the wait ends once the name disappears.
        await(name + (shown ? " shown" : " gone"), () -> pane.getView() != null
                && list(pane).getAdapter() != null && rows(list(pane)).contains(name) == shown);
    }

    private BrowserActivity showBrowser(SftpFragment browser) {
        // setup drives the activity to resumed before any content exists; the layout is set
        // afterwards.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        started.add(controller);
        BrowserActivity activity = controller.get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(activity);
        // The tab strip and content frame carry R.id.tabLayout and R.id.content_frame so the
        // fragment finds them where the main screen would have them.
        tabs.setId(R.id.tabLayout);
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.content_frame);
        root.addView(tabs);
        // Width -1 is match-parent and height 0 with weight 1, so the content frame takes all the
        // space below the tabs.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(root);
        browser.setConnections(new ArrayList<>());
        // commitNow runs the transaction synchronously, so the fragment's view exists when
        // showBrowser returns and the caller reads the panes.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, browser).commitNow();
        return activity;
    }

    /** Chooses the pane's host as a person would, through the host picker screen. */
    private void pickHost(BrowserActivity activity, SftpFileFragment pane, String title) throws Exception {
        // The click starts the picker for a result; Robolectric only records the intent, so the
        // picker is built here by hand from it.
        pane.getView().findViewById(R.id.host_picker_root).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<SftpHostPickerActivity> picker = Robolectric.buildActivity(SftpHostPickerActivity.class, request.intent).setup();
        RecyclerView hosts = picker.get().findViewById(R.id.recycler_view);
        // Hosts load asynchronously, so the picker's list is polled until the saved title appears.
        await("hosts listed", () -> hosts.getAdapter() != null && rows(hosts).contains(title));
        row(hosts, title).performClick();
        // Choosing a row must set a result and finish the picker; that result is then handed to
        // the browser activity as onActivityResult would get it.
        assertTrue(picker.get().isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        // The picker is torn down here because it is never added to started.
        picker.pause().stop().destroy();
    }

    /** Answers yes to the host-key question of a new connection. */
    private void acceptHostKey() throws Exception {
        // A one-element array lets the lambda keep what it found across polls, since captured
        // locals must be effectively final.
        final Intent[] found = new Intent[1];
        await("host key asked", () -> {
            Intent intent;
            // Drains the application's queue of started activities until the host-key prompt
            // appears; intents skipped here are consumed and not seen again.
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent().getClassName().equals(SshUserInfoActivity.class.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        // The prompt is built from the found intent and registered for teardown; its dialog's
        // positive button is looked up by the id that string's hash code gives, and clicked to
        // accept the key.
        ActivityController<SshUserInfoActivity> prompt = Robolectric.buildActivity(SshUserInfoActivity.class, found[0]).setup();
        started.add(prompt);
        ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
    }

    private static void select(BrowserActivity activity, SftpFileFragment pane, String name) {
        // A long press on the row starts the selection action mode, which sets actionMode on the
        // activity.
        row(list(pane), name).performLongClick();
        idle();
    }

    private static void act(BrowserActivity activity, int itemId) {
        // Runs the action-mode menu item with this id as if tapped; actionMode is null, and this
        // throws, if no long press has started a mode.
        activity.actionMode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static void newFolder(SftpFileFragment pane, String name) {
        // The header button opens a popup whose new-folder item is run directly; the idle shows
        // the name dialog before it is read.
        pane.getView().findViewById(R.id.buttonActionMenuHeader).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.sftp_new_folder, 0);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText(name);
        // Confirming creates the folder in the background, so callers await the new row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void filesGoFromDeviceStorageToTheHostAndBackWithFoldersRenamePermissionsAndDelete() throws Exception {
        File storage = storage();
        // A file with known content is placed in device storage before the browser opens, so the
        // device pane lists it and the copies can be compared with it.
        Files.write(new File(storage, "notes.txt").toPath(), "hello sftp".getBytes(StandardCharsets.UTF_8));
        File remote = folder.newFolder("remote");
        try (TestSshServer server = new TestSshServer(remote)) {
            saveHost(server.port());
            SftpFragment browser = new SftpFragment();
            BrowserActivity activity = showBrowser(browser);
            SftpFileFragment device = browser.leftPane;
            SftpFileFragment host = browser.rightPane;
            // Until a host is chosen, the right pane also shows device storage, which the title
            // check confirms.
            awaitRows(device, "notes.txt", true);
            assertEquals(app.getString(R.string.sftp_device_storage),
                    ((TextView) host.getView().findViewById(R.id.hostTextView)).getText().toString());

            pickHost(activity, host, "lab");
            // The first connection to this server asks about its host key; once accepted, the pane
            // connects and shows the host's title.
            acceptHostKey();
            await("host shown", () -> "lab".equals(
                    ((TextView) host.getView().findViewById(R.id.hostTextView)).getText().toString()));

            // A folder made on the host and opened.
            newFolder(host, "docs");
            awaitRows(host, "docs", true);
            // The folder is checked on the server's disk as well as in the list.
            assertTrue(new File(remote, "docs").isDirectory());
            row(list(host), "docs").performClick();
            // The path label ending in /docs confirms the pane is inside docs, which is where the
            // copy below must land.
            await("in docs", () -> path(host).endsWith("/docs"));

            // Copied from the device into it, with the progress shown.
            select(activity, device, "notes.txt");
            // send copies the selection into the other pane's current folder; the progress dialog
            // is checked at once, before the copy ends.
            act(activity, R.id.send);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            awaitRows(host, "notes.txt", true);
            assertEquals("hello sftp", new String(Files.readAllBytes(new File(remote, "docs/notes.txt").toPath()),
                    StandardCharsets.UTF_8));

            // Renamed and made owner-only in the permissions dialog.
            select(activity, host, "notes.txt");
            act(activity, R.id.permission);
            AlertDialog permissions = ShadowAlertDialog.getLatestAlertDialog();
            EditText name = permissions.findViewById(R.id.file_name);
            // Only the file name is replaced, so whatever else the field holds stays as it was.
            name.setText(name.getText().toString().replace("notes.txt", "renamed.txt"));
            // The three boxes are set so the octal field must read 700, which on disk is rwx------
            // for the renamed file.
            for (int box : new int[] {R.id.CheckBoxReadR, R.id.CheckBoxReadA, R.id.CheckBoxExeO}) {
                ((CheckBox) permissions.findViewById(box)).setChecked(box == R.id.CheckBoxExeO);
            }
            assertEquals("700", ((TextView) permissions.findViewById(R.id.octal_text)).getText().toString());
            permissions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitRows(host, "renamed.txt", true);
            // The old name must be gone, which shows the dialog renamed the file rather than
            // copying it.
            assertFalse(rows(list(host)).contains("notes.txt"));
            assertEquals("rwx------", PosixFilePermissions.toString(
                    Files.getPosixFilePermissions(new File(remote, "docs/renamed.txt").toPath())));

            // Copied back into a new folder of the device.
            newFolder(device, "back");
            awaitRows(device, "back", true);
            // The device pane enters back so the copy from the host lands in storage/back.
            row(list(device), "back").performClick();
            await("in back", () -> path(device).endsWith("/back"));
            select(activity, host, "renamed.txt");
            act(activity, R.id.send);
            awaitRows(device, "renamed.txt", true);
            assertEquals("hello sftp", new String(Files.readAllBytes(new File(storage, "back/renamed.txt").toPath()),
                    StandardCharsets.UTF_8));

            // Deleted on the host after asking, then up to the home folder.
            select(activity, host, "renamed.txt");
            act(activity, R.id.delete);
            // Delete asks first; only the positive button removes the file.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitRows(host, "renamed.txt", false);
            assertFalse(new File(remote, "docs/renamed.txt").exists());
            // The .. row goes up from docs to the server's root, where docs is listed again.
            row(list(host), "..").performClick();
            awaitRows(host, "docs", true);
        }
    }

    @Test
    public void theTerminalsSftpPanelListsTheHostsHomeFolder() throws Exception {
        File remote = folder.newFolder("remote");
        // A file written into the server's root before connecting is the row the panel must list.
        Files.write(new File(remote, "motd.txt").toPath(), "hi".getBytes(StandardCharsets.UTF_8));
        try (TestSshServer server = new TestSshServer(remote)) {
            long id = saveHost(server.port());
            // Connects from a plain activity through the same launcher the hosts list uses, with
            // the saved host loaded back by its id.
            ConnectionLauncher.connect(Robolectric.buildActivity(Activity.class).setup().get(),
                    AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(id));
            acceptHostKey();
            final Intent[] terminal = new Intent[1];
            // As with the host-key prompt, started intents are drained until the terminal's
            // appears; that activity is then built by hand.
            await("terminal opened", () -> {
                Intent intent;
                while (terminal[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                    if (intent.getComponent().getClassName().equals(TerminalActivity.class.getName())) {
                        terminal[0] = intent;
                    }
                }
                return terminal[0] != null;
            });
            ActivityController<TerminalActivity> controller = Robolectric.buildActivity(TerminalActivity.class, terminal[0]).setup();
            started.add(controller);
            TerminalActivity activity = controller.get();
            // The connection exists once the session is open; the SFTP panel is opened only after
            // that.
            await("session open", () -> activity.getConnection() != null);

            activity.findViewById(R.id.open_sftp_panel).performClick();
            TerminalSftpFragment panel = (TerminalSftpFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.terminal_side_panel);
            // The panel's left pane must list the server's root, where motd.txt was written.
            awaitRows(panel.leftPane, "motd.txt", true);
            TabLayout tabs = activity.findViewById(R.id.tabLayout);
            assertEquals(2, tabs.getTabCount());
        }
    }
}
