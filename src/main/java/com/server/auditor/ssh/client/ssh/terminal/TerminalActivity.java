/*
 * Keeps one TerminalPagerAdapter over the ids of the active sessions and rebuilds it whenever that
 * set changes. Whenever a page becomes the shown one, refreshTerminal ties its TerminalView to
 * this screen's selection actions and, the first time for each session, to a CompletionController.
 * Clicks from keys, buttons and popups come back through small listener and runnable classes into
 * the package-level handle methods. Settings are read again in onResume, and the event bus
 * delivers tab refreshes and connection changes. The completion popup, its table and the selection
 * handler are shared by all pages.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.fragments.shortcuts.CreateShortcutsDialogFragment;
import com.server.auditor.ssh.client.fragments.shortcuts.CreateShortcutsViewModel;
import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsDefaults;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.sftp.SftpConstants;
import com.server.auditor.ssh.client.sftp.fragments.TerminalSftpFragment;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyStyler;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.MoreKeysPopup;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs.TabController;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionPopup;
import com.server.auditor.ssh.client.ssh.terminal.completion.CompletionTable;
import com.server.auditor.ssh.client.ssh.terminal.history.SnippetPresenter;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.session.TerminalPanelHost;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;
import com.valmenex.terminal.KeyShortcut;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.completion.CompletionController;
import com.valmenex.terminal.completion.CompletionGroup;
import com.valmenex.terminal.completion.CompletionItem;
import com.valmenex.terminal.view.TerminalSelectionListener;
import com.valmenex.terminal.view.TerminalView;

import org.greenrobot.eventbus.Subscribe;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The terminal screen: a pager of the open sessions' terminals with their tabs, the extra keys
 * and the more-keys popup, the selection actions, the completion popup and the snippets side
 * panel. Opened with the id of the session to show (extra "parameter_history"). The settings'
 * volume key and shake actions, bell and keep-screen-on apply here.
 */
public class TerminalActivity extends SshBaseFragmentActivity implements TerminalPanelHost {

    /** Asks the terminal screen to redraw its tab titles. */
    public static class TabsRefreshEvent {}

    private ScrollableViewPager pager;
    /**
     * Null until the first openSessions, then replaced by a new adapter each time the session set
     * changes.
     */
    private TerminalPagerAdapter sessions;
    private TabController tabController;
    private DrawerLayout drawerLayout;
    private MoreKeysPopup moreKeysPopup;
    private CompletionPopup completionPopup;
    /**
     * The table of the popup opened last, which handleRowSelected reads when a row is chosen.
     */
    private CompletionTable completionTable;
    /**
     * Bound to the shown page's view and replaced on every refreshTerminal; null until a page with
     * a session has been shown.
     */
    private SelectionActionHandler selectionActionHandler;
    private TerminalSettings terminalSettings;
    /**
     * Non-null only while it is registered with the sensor manager, between onResume and onPause.
     */
    private ShakeListener shakeListener;
    /**
     * Made on the first bell that has sound, kept for later beeps, and released in onDestroy.
     */
    private ToneGenerator bellTone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);
        drawerLayout = findViewById(R.id.terminal_drawer_layout);
        pager = findViewById(R.id.terminal_pager);
        tabController = new TabController(this, (ViewGroup) findViewById(R.id.terminal_tabs_container));
        // terminalSettings is set only in onResume, so the tab colors are read from a settings
        // object of their own.
        tabController.applyColorTheme(new TerminalSettings(AppComponent.getInstance().getSharedPreferences()).getTerminalStyle());
        tabController.setQuickConnectListener(new ActivityClickListener(this));
        addExtraKeys();
        // A save in the shortcut editor rebuilds the extra keys, so edited groups show without
        // reopening the screen.
        ViewModelProviders.of(this).get(CreateShortcutsViewModel.class).getSavedEvent().observe(this, saved -> addExtraKeys());
        findViewById(R.id.open_side_panel).setOnClickListener(new ActivityClickListener(this));
        findViewById(R.id.open_sftp_panel).setOnClickListener(new ActivityClickListener(this));
        findViewById(R.id.selection_copy).setOnClickListener(new ActivityClickListener(this));
        findViewById(R.id.selection_paste).setOnClickListener(new ActivityClickListener(this));
        // Every touch is consumed, so no click fires as well; the popup opens only on ACTION_UP.
        findViewById(R.id.more_keys).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showMoreKeys(view, event);
                }
                return true;
            }
        });
        // Registered before the sessions open, so any connection change from here on reaches
        // onConnectionsChanged.
        EventBus.getInstance().register(this);
        // The extra is -1 when missing, which makes openSessions show the last page.
        openSessions(getIntent().getIntExtra("parameter_history", -1));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getSessionId falls back to the intent's extra, so the new intent has to replace the old
        // one before the pages are rebuilt.
        setIntent(intent);
        openSessions(intent.getIntExtra("parameter_history", -1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        terminalSettings = new TerminalSettings(AppComponent.getInstance().getSharedPreferences());
        // Applied on every resume, so a setting changed elsewhere takes effect on return.
        if (terminalSettings.isPreventSleeping()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer there is no shake action. Each resume makes a new listener, so
        // no earlier shake is remembered.
        if (terminalSettings.getShakeAction().isEnabled() && accelerometer != null) {
            shakeListener = new ShakeListener();
            sensors.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before pausing so the sensor stops delivering while the screen is hidden;
        // onResume registers again.
        if (shakeListener != null) {
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(shakeListener);
            shakeListener = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered so that the bus holds no reference to the destroyed screen.
        EventBus.getInstance().unregister(this);
        if (bellTone != null) {
            bellTone.release();
        }
        super.onDestroy();
    }

    /** The volume keys run the actions the settings give them, unless those are "Disabled". */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyShortcut action = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? terminalSettings.getVolumeUpAction()
                : keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? terminalSettings.getVolumeDownAction() : null;
        // Returning true consumes the key, so the system volume doesn't change. Other keys and
        // disabled actions fall through to super.
        if (action != null && action.isEnabled()) {
            runShortcut(action);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An action of the settings (volume keys, shake): a larger or smaller font on the shown
     * terminal, the next or previous tab, or a key sent to the shown session.
     */
    final void runShortcut(KeyShortcut shortcut) {
        TerminalSession page = getCurrentPage();
        // There is nothing to act on before the pager has made the shown page and its view.
        if (page == null || page.getTerminalView() == null) {
            return;
        }
        KeyShortcut.ControlAction control = shortcut.getControlAction();
        if (control == KeyShortcut.ControlAction.IncreaseFontSize) {
            page.getTerminalView().increaseFontSize();
        } else if (control == KeyShortcut.ControlAction.DecreaseFontSize) {
            page.getTerminalView().decreaseFontSize();
        } else if (control == KeyShortcut.ControlAction.SwipeRight) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (control == KeyShortcut.ControlAction.SwipeLeft) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else if (control == null && page.getTerminalView().getTerminalSession() != null) {
            page.getTerminalView().getTerminalSession().handleKey(shortcut);
        }
    }

    /** The terminal bell, as the settings say: a short vibration and a beep. */
    private void ringBell() {
        if (!terminalSettings.isBellEnabled()) {
            return;
        }
        if (terminalSettings.isBellVibrationEnabled()) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
        }
        if (terminalSettings.isBellSoundEnabled()) {
            if (bellTone == null) {
                bellTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            bellTone.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
        }
    }

    /** Shows the open sessions, on the page of the given one. */
    private void openSessions(int sessionId) {
        ArrayList<Integer> ids = new ArrayList<>(SessionManager.getInstance().getActiveSessionIds());
        // With no active session there is nothing to show, so the screen closes.
        if (ids.isEmpty()) {
            finish();
            return;
        }
        // A new adapter is made on each call, built from a snapshot of the ids.
        sessions = new TerminalPagerAdapter(getSupportFragmentManager(), this, ids, sessionId, new ActivityIntListener(this));
        pager.setAdapter(sessions);
        tabController.setSessions(sessions);
        tabController.setupWithScrollablePager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshTerminal();
            }
        });
        // For example, with ids [4, 7, 9], session 7 opens page 1, while an id that isn't in the
        // list, such as -1, opens page 2, the last one.
        int position = ids.indexOf(sessionId);
        pager.setCurrentItem(position < 0 ? ids.size() - 1 : position, false);
        // Called directly as well, because setting the item the pager already shows fires no
        // onPageSelected. If the page's view isn't made yet this returns early, and
        // handlePageInstantiated posts a later refresh.
        refreshTerminal();
    }

    /**
     * The extra keys below the terminal: the keys (KeyShortcut labels) of the stored shortcut
     * groups in their order, the default groups stored first when there are none. A long press
     * on a key opens its group in the shortcut group editor.
     */
    private void addExtraKeys() {
        ShortcutsTrainDBAdapter groups = AppComponent.getInstance().getShortcutsTrainDBAdapter();
        // The defaults are seeded so a first start shows keys, and the groups are read again below
        // so the seeded ones are included.
        if (groups.getGroups().isEmpty()) {
            ShortcutsDefaults.seedDefaults(false);
        }
        LinearLayout keys = findViewById(R.id.additional_keyboard);
        // Every view after the more-keys button is an extra key. Removing them first makes
        // repeated calls replace the keys instead of adding duplicates.
        int first = keys.indexOfChild(findViewById(R.id.more_keys)) + 1;
        keys.removeViews(first, keys.getChildCount() - first);
        LayoutInflater inflater = LayoutInflater.from(this);
        List<ShortcutGroup> stored = groups.getGroups();
        for (ShortcutGroup group : stored) {
            for (String key : group.getKeys()) {
                // Empty labels get no key.
                if (!TextUtils.isEmpty(key)) {
                    TextView keyView = (TextView) inflater.inflate(R.layout.terminal_extra_key, keys, false);
                    KeyStyler.setKey("Terminal", keyView, key, keys.getChildCount());
                    keyView.setOnClickListener(new ActivityClickListener(this));
                    // The group's position in the stored list is looked up when the key is
                    // long-pressed and given to the editor.
                    keyView.setOnLongClickListener(view -> editShortcutGroup(group, stored.indexOf(group)));
                    keys.addView(keyView);
                }
            }
        }
    }

    private boolean editShortcutGroup(ShortcutGroup group, int position) {
        CreateShortcutsDialogFragment.newInstance(group, null, position)
                .show(getSupportFragmentManager().beginTransaction().addToBackStack(null), null);
        // Returning true consumes the long press, so the key isn't also sent as a click.
        return true;
    }

    /** The page shown now, or null before the pager has made it. */
    private TerminalSession getCurrentPage() {
        return sessions == null ? null : sessions.getFragmentAt(pager.getCurrentItem());
    }

    final void handleClick(View view) {
        if (view.getId() == R.id.terminal_quick_connect) {
            // Quick connect just finishes this screen.
            finish();
        } else if (view.getId() == R.id.open_side_panel) {
            openSidePanel();
        } else if (view.getId() == R.id.open_sftp_panel) {
            openSftpPanel();
        } else if (view.getId() == R.id.selection_copy) {
            StringBuilder selection = new StringBuilder();
            // copySelection fills the builder with the selected text and returns the row count;
            // both go to the selection handler.
            int rows = getCurrentPage().getTerminalView().getTerminalSelectionManager().copySelection(selection);
            selectionActionHandler.onCopy(rows, selection.toString());
        } else if (view.getId() == R.id.selection_paste) {
            selectionActionHandler.onPaste();
        } else if (view.getTag() instanceof String) {
            sendKey((String) view.getTag());
        }
    }

    /** The more-keys popup where the more button was touched. */
    final void showMoreKeys(View view, MotionEvent event) {
        // A new popup is made each time, and its handler gets the same item list so a clicked
        // position maps back to its label.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.terminal_more_keys)));
        moreKeysPopup = new MoreKeysPopup(this, items);
        moreKeysPopup.setOnKeyClickListener(new KeyboardItemListener(new MoreKeysHandler(), items));
        moreKeysPopup.showAtEvent(view, event);
    }

    private void sendKey(String label) {
        // The session is looked up by id in SessionManager, not through the page, and the key is
        // dropped when there is none.
        com.valmenex.terminal.session.TerminalSession session = SessionManager.getInstance().getSession(getSessionId());
        if (session != null) {
            session.handleKey(new KeyShortcut(label));
        }
    }

    /** The autocomplete key's state (a KeyTextView.KeyState ordinal): 0 leaves completion off. */
    final int getCurrentPosition() {
        // Read on every call, so a change of the key's state applies at once to every controller
        // that asks.
        return AppComponent.getInstance().getSharedPreferences()
                .getInt("key_autocomplete_state", KeyTextView.KeyState.Initial.ordinal());
    }

    final void handleSelectionActionFinished() {
        findViewById(R.id.selection_actions).setVisibility(View.GONE);
        updateTerminal();
    }

    /** A page got its view: its terminal gets the screen's selection, completion and key handling. */
    final void handlePageInstantiated(int position) {
        // The position isn't used. Posting defers the refresh until the pager's current work is
        // done.
        pager.post(new RefreshRunnable(this));
    }

    /** Redraws the shown terminal. */
    final void updateTerminal() {
        TerminalSession page = getCurrentPage();
        if (page != null && page.getTerminalView() != null) {
            page.getTerminalView().postInvalidate();
        }
    }

    /**
     * Connects the shown page's terminal to the screen: the tab titles, the selection actions and
     * the completion controller.
     */
    final void refreshTerminal() {
        // Tab titles refresh even when the page isn't ready yet.
        tabController.refreshTabIndicators();
        TerminalSession page = getCurrentPage();
        if (page == null || page.getTerminalView() == null || page.getTerminalView().getTerminalSession() == null) {
            return;
        }
        TerminalView view = page.getTerminalView();
        // A new handler each time, so copy and paste act on the page shown now.
        selectionActionHandler = new SelectionActionHandler(this, view);
        selectionActionHandler.setCallback(new ActivityActionListener(this));
        view.setOnTerminalStatusChangedListener(new SelectionListener());
        view.requestFocus();
        com.valmenex.terminal.session.TerminalSession session = view.getTerminalSession();
        // A session keeps the first controller it was given, whose listener is bound to the page
        // shown then; later refreshes leave it alone.
        if (session.getInputHandler() == null) {
            CompletionController controller = new CompletionController();
            controller.setPositionProvider(new ActivityValueProvider(this));
            controller.setListener(new CompletionCallbacks(page));
            session.setInputHandler(controller);
        }
    }

    /** Redraws the tab titles of the screen on top. */
    static void handleStaticAction() {
        // Static and holding no screen reference; every registered TerminalActivity receives the
        // event.
        EventBus.getInstance().post(new TabsRefreshEvent());
    }

    @Subscribe
    public void onTabsRefresh(TabsRefreshEvent event) {
        tabController.refreshTabIndicators();
    }

    /** A session opened or closed: the pager shows the open ones, and the screen closes with the last. */
    @Subscribe
    public void onConnectionsChanged(ConnectionsChangedEvent event) {
        // Compares the active ids with the pages' ids in order. For example, pages [4, 7] with
        // active [4, 7] only refresh the tabs. If 7 closes, active [4] differs, so the pager is
        // rebuilt on the shown session; when that was 7, its -1 index sends the pager to the last
        // page. When no session remains, openSessions closes the screen.
        if (sessions == null || !SessionManager.getInstance().getActiveSessionIds().equals(sessionIds())) {
            openSessions(getSessionId());
        } else {
            // Posted through the pager, so the tabs refresh on the UI thread.
            pager.post(StaticActionRunnable.instance);
        }
    }

    private ArrayList<Integer> sessionIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sessions.getCount(); i++) {
            TerminalSession page = sessions.getFragmentAt(i);
            // A page the adapter hasn't made yet counts as -1.
            ids.add(page == null ? -1 : page.getSessionId());
        }
        return ids;
    }

    /** The address of the shown session's connection, for the SFTP panel's copies. */
    public URI getOpenUri() {
        ActiveConnection connection = getConnection();
        // Returns SftpConstants.NO_URI when there is no connection or the connection has no
        // address.
        return connection == null || connection.getUri() == null ? SftpConstants.NO_URI : connection.getUri();
    }

    public SelectionActionHandler getSelectionActionHandler() {
        return selectionActionHandler;
    }

    @Override
    public int getSessionId() {
        TerminalSession page = getCurrentPage();
        // Before any page exists this is the id the screen was opened with, or -1 if there was
        // none.
        return page == null ? getIntent().getIntExtra("parameter_history", -1) : page.getSessionId();
    }

    @Override
    public ActiveConnection getConnection() {
        return SessionManager.getInstance().getActiveConnection(getSessionId());
    }

    @Override
    public View.OnClickListener getCloseClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both side panels open at the END edge, so this closes whichever is open.
                drawerLayout.closeDrawer(GravityCompat.END);
            }
        };
    }

    /** Opens the snippets and history side panel for the shown session. */
    public void openSidePanel() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.terminal_side_panel, (android.support.v4.app.Fragment) new SnippetPresenter().createPanel(this))
                .commitNow();
        drawerLayout.openDrawer(GravityCompat.END);
    }

    /** Opens the SFTP panel: the shown session's host and the device storage, a tab each. */
    public void openSftpPanel() {
        ActiveConnection connection = getConnection();
        // Without a connection for the shown session, no panel opens.
        if (connection == null) {
            return;
        }
        TerminalSftpFragment panel = new TerminalSftpFragment();
        // The connection's cloneConnection result becomes the panel's left side.
        panel.setLeftConnection(connection.cloneConnection());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.terminal_side_panel, panel)
                .commitNow();
        drawerLayout.openDrawer(GravityCompat.END);
    }

    /**
     * The completion controller's listener for one page: groups come from the session's thread and
     * are shown in the completion popup on the main thread; a chosen row types the rest of its
     * command.
     */
    final class CompletionCallbacks implements CompletionController.CompletionListener {
        /**
         * The page whose session this controller was set on; popups anchor to that page's view
         * even if another page is shown.
         */
        private final TerminalSession page;

        CompletionCallbacks(TerminalSession page) {
            this.page = page;
        }

        @Override
        public void onGroup(CompletionGroup group) {
            pager.post(new ConnectedRunnable(this, group, page));
        }

        @Override
        public void onClose() {
            pager.post(new SessionRunnable(this, page));
        }

        final void handleCompletionGroup(CompletionGroup group, TerminalSession session) {
            // An empty group means there are no suggestions, so any open popup closes.
            if (group.getItems().isEmpty()) {
                handleSession(session);
                return;
            }
            if (completionPopup != null) {
                // Only one popup exists at a time; the old one is dismissed before the new one is
                // made.
                completionPopup.dismiss();
            }
            // The popup's table has three rows, and it opens at the group's marker.
            List<CompletionItem> items = new ArrayList<>(group.getItems().subList(0, Math.min(3, group.getItems().size())));
            session.getTerminalView().getTerminalSession().getEmulator().setMarker(group);
            // For example, five suggestions show the first three and two suggestions show both;
            // show gets that count.
            completionTable = new CompletionTable(items);
            completionTable.setListener(new SessionIndexListener(this, group.getText(), session));
            // The typed prefix is highlighted; for typed "gi", that is the first two characters of
            // each row.
            completionTable.setHighlightLength(group.getText().length());
            completionPopup = new CompletionPopup(TerminalActivity.this, completionTable);
            completionTable.refresh();
            completionPopup.show(items.size(), session.getTerminalView());
        }

        final void handleRowSelected(String typed, TerminalSession session, int index) {
            // Reads from the table opened last, which replaced any earlier one.
            CompletionItem item = completionTable.getItem(index);
            String text = item.toString();
            // Only the untyped rest is sent: typed "gi" with item "git status" sends "t status",
            // and an item that doesn't start with the typed text sends nothing.
            if (text.startsWith(typed)) {
                session.getTerminalView().sendText(text.substring(typed.length()));
            }
            pager.post(new ItemUpdateRunnable(this, item));
        }

        /** The chosen item is used once more: the popup closes. */
        final void handleCompletionItem(CompletionItem item) {
            // The item itself isn't used; this closes the popup of the page this listener belongs
            // to.
            handleSession(page);
        }

        final void handleSession(TerminalSession session) {
            if (completionPopup != null && completionPopup.isShowing()) {
                completionPopup.dismiss();
            }
        }
    }

    /**
     * Shows the copy action when text is selected and the paste action when blank space is touched,
     * hides them when the selection ends, and opens a tapped link.
     */
    final class SelectionListener implements TerminalSelectionListener {

        private void showActions(boolean copy) {
            findViewById(R.id.selection_actions).setVisibility(View.VISIBLE);
            // Copy and paste are never shown together.
            findViewById(R.id.selection_copy).setVisibility(copy ? View.VISIBLE : View.GONE);
            findViewById(R.id.selection_paste).setVisibility(copy ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onCopyModeStarted(TerminalView view) {
            showActions(true);
        }

        @Override
        public void onPasteModeStarted(TerminalView view) {
            showActions(false);
        }

        @Override
        public void onSelectionCleared() {
            findViewById(R.id.selection_actions).setVisibility(View.GONE);
        }

        @Override
        public void onLinkClick(TerminalView view, ArrayList<String> links, MotionEvent event) {
            // Only the first of the links under the touch is opened.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(0))));
        }

        @Override
        public void onSelectionChanged() {
        }

        @Override
        public void onEmptyClick(TerminalView view) {
            // The view takes focus first, because the soft keyboard opens only for a focused view.
            view.requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
        }

        @Override
        public void onFontSizeChanged(TerminalView view) {
        }

        @Override
        public void onGestureModeChanged(TerminalView view, boolean isGesture) {
            view.setGestureMode(isGesture);
        }

        @Override
        public void onModifierChanged(TerminalView view, TerminalKey key, boolean state) {
        }

        @Override
        public void onSpecialKey(String key) {
        }

        @Override
        public void onResize(int rows, int columns, int viewRows, int viewColumns) {
        }

        /** The terminal view tells the bell this way. */
        @Override
        public void onStatusChanged() {
            // Posted so the bell runs on the UI thread.
            pager.post(TerminalActivity.this::ringBell);
        }

        @Override
        public void onOutOfMemory() {
        }
    }

    /**
     * Runs the shake action when the acceleration passes the sensitivity's threshold (in g), at
     * most once a second.
     */
    final class ShakeListener implements SensorEventListener {
        private long last;

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // The size of the acceleration in g, about 1 at rest. For example, (0, 0, 19.6) gives
            // about 2.0, which passes a sensitivity of 1.5.
            double force = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            long now = SystemClock.uptimeMillis();
            // last starts at 0, and after each shake any further shake within 1000 ms is ignored.
            if (force > terminalSettings.getShakeSensitivity() && now - last > 1000) {
                last = now;
                runShortcut(terminalSettings.getShakeAction());
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /** Sends the key chosen in the more-keys popup, then closes the popup. */
    final class MoreKeysHandler {

        final void handleKeyClick(ArrayList items, int position) {
            // items is the list the popup was made with, so the position maps to its label.
            sendKey((String) items.get(position));
            // The close is posted, so it runs after the click has been handled.
            pager.post(new CloseRunnable(this));
        }

        final void handleClose() {
            if (moreKeysPopup != null) {
                moreKeysPopup.dismiss();
            }
        }
    }
}
