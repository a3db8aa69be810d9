/*
 * Shows the currently active terminal connections as a list, or as a grid of rendered session
 * previews, rebuilt from SessionManager each time refreshList runs. In grid mode a Handler loop
 * re-runs refreshTask every 3000 ms. The first pass after a start or a configuration change also
 * calls updateGridLayout, which resizes each session to a preview cell and renders its bitmap.
 * Long-click starts an action mode for selection, and its menu actions go to the ConnectionActions
 * listener or to SessionManager. The fragment listens on the event bus only between onResume and
 * onPause. The view mode is saved as its ordinal under "LastViewMode" in onDestroyView and read
 * back in onCreate.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.hostlist.SpacingItemDecoration;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.containers.QuickConnectListener;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.fragments.layout.QuickConnectLayouts;
import com.server.auditor.ssh.client.fragments.EmptyStateHelper;
import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;
import com.server.auditor.ssh.client.common.ConnectionViews.ViewMode;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.ThemeManager;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.navigation.KeyShortcutHandler;
import com.server.auditor.ssh.client.navigation.ShowToastEvent;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.style.TerminalMetrics;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class   TerminalsFragment extends Fragment implements
        ActionMode.Callback, SelectionActionListener, TerminalsAdapter.ConnectionCallbacks {
    protected TerminalsAdapter adapter;
    protected RecyclerView recyclerView;
    /**
     * The same list object is given to the adapter in createAdapter, so any change here must be
     * followed by notifyDataSetChanged.
     */
    protected List<TerminalsAdapter.ConnectionItem> items = new ArrayList<>();
    /**
     * Attached to the recycler in onCreateView and detached in onDestroyView; refreshTask checks
     * its getRecyclerView to skip work while no view exists.
     */
    private RecyclerSwipeHelper emptyState = new RecyclerSwipeHelper();
    private EmptyStateHelper emptyHint = new EmptyStateHelper();
    private ViewMode viewMode = ViewMode.LIST_MODE;
    protected ActionModeHelper actionModeHelper = new ActionModeHelper();
    private QuickConnectListener quickConnectListener;
    private ConnectionActions actionListener;

    /**
     * Bound to the Looper of the thread that constructs the fragment, so refreshTask and
     * everything it calls run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Set back to true by onConfigurationChanged so that the next refreshTask pass re-sizes the
     * previews for the new screen.
     */
    private volatile boolean initialLoad = true;
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Removes any other queued copy first, so only the single post at the end of this run
            // stays pending.
            uiHandler.removeCallbacks(refreshTask);
            // While the fragment is hidden, its view is gone or the list is scrolling, this pass
            // does nothing but still reschedules itself.
            if (emptyState.getRecyclerView() != null && adapter != null && isVisible()
                    && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                refreshList();

                // draw all items at least first time after start
                if (initialLoad) {
                    initialLoad = false;
                    updateGridLayout();
                }
            }
            // Reposts on every run, whether or not a refresh happened; only stopUpdates ends the
            // loop.
            uiHandler.postDelayed(refreshTask, 3000);
        }
    };
    private SharedPreferences preferences;
    private SpacingItemDecoration spacingDecoration;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        preferences = AppComponent.getInstance().getSharedPreferences();
        // The stored value is used as an index into ViewMode.values(), so it must be a valid
        // ordinal, or this line throws.
        int nViewMode = preferences.getInt("LastViewMode", getResources().getInteger(R.integer.default_view_mode));
        viewMode = ViewMode.values()[nViewMode];
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View content = inflater.inflate(R.layout.grid_view_layout, container, false);

        final ViewGroup contentFrame = (FrameLayout) content.findViewById(R.id.content_frame);
        // Inflating with a root attaches the layout and returns that root, so view here is
        // contentFrame and the lookups below search inside it.
        View view = inflater.inflate(R.layout.terminals_recycler_layout, contentFrame);
        final ViewGroup emptyContainer = (ViewGroup) view.findViewById(R.id.empty_view_container);
        // getEmptyLayoutRes always returns a real layout, so only a missing container skips the
        // empty-state hint.
        if (getEmptyLayoutRes() != 0 && emptyContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutRes(), emptyContainer);
            emptyHint.setEmptyView(emptyView);
            emptyHint.setHintText(R.string.empty_terminals_hint_text);
        }

        // Must come before emptyState.attach, because setupRecycler is what assigns recyclerView.
        setupRecycler(content);
        onViewsCreated();

        emptyState.attach(getActivity(), recyclerView);

        return content;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Clears any pending pass before deciding. Grid mode restarts the loop at once so the
        // previews are redrawn for the new dimensions, and list mode leaves it stopped.
        stopUpdates();
        initialLoad = true;
        if (viewMode == ViewMode.GRID_MODE) {
            startUpdates();
        } else {
            stopUpdates();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void onViewsCreated() {
    }

    private int getEmptyLayoutRes() {
        return R.layout.terminals_empty_layout;
    }

    private void setupRecycler(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        int horSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int vertSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        // Grid mode uses its own vertical gap between previews; onOptionsItemSelected switches
        // this gap when the mode changes.
        if (viewMode == ViewMode.GRID_MODE) {
            vertSpace = getResources().getDimensionPixelSize(R.dimen.terminal_preview_vertical_space_grid);
        }
        spacingDecoration = new SpacingItemDecoration(horSpace,
                vertSpace);
        recyclerView.addItemDecoration(spacingDecoration);
        final View quickConnectBand = v.findViewById(R.id.quick_connect_layout);
        setupQuickConnect(v);
        // The activity's floating button and menu are shared with other screens, so this screen
        // sets the add icon, hides the button and empties the menu.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
        FloatingActionMenu fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fabMenu != null) {
            fabMenu.removeAllMenuButtons();
            fabMenu.setIconAnimated(false);
        }

        adapter = createAdapter();
        adapter.setGridMode(viewMode == ViewMode.GRID_MODE);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // The listener receives the whole content view, and onQuickConnectClicked finds the
        // quick-connect CLI layout inside it.
        quickConnectBand.setOnClickListener(new QuickConnectClickListener(this, v));

    }

    protected TerminalsAdapter createAdapter() {
        return new TerminalsAdapter(items, this);
    }

    @Override
    public boolean onLongClick(int position, AnimationCallback callback) {
        // The first long click selects the row and opens the action mode; once the mode is
        // running, a long click acts like a plain tap and toggles the row.
        adapter.setDelay(300);
        if (!actionModeHelper.isActionModeStarted()) {
            adapter.toggleSelection(position);
            callback.animate(adapter.isSelected(position), adapter.getDelay());
            actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
        } else {
            onClick(position, callback);
        }
        return true;
    }

    @Override
    public void onClick(int position, AnimationCallback callback) {
        // In action mode a tap toggles selection. Deselecting the last row ends the mode, and
        // otherwise invalidate makes onPrepareActionMode rebuild the menu for the new count.
        if (actionModeHelper.isActionModeStarted()) {
            adapter.setDelay(300);
            adapter.toggleSelection(position);
            callback.animate(adapter.isSelected(position), adapter.getDelay());
            if (adapter.getSelectedItemCount() == 0) {
                actionModeHelper.getActionMode().finish();
            } else {
                actionModeHelper.getActionMode().invalidate();
            }
        } else {
            // Positions beyond the list are ignored, since items may have been rebuilt by
            // refreshTask since the row was drawn.
            if (items.size() > position) {
                TerminalsAdapter.ConnectionItem item = items.get(position);
                if (actionListener != null) {
                    // The session id is the connection id narrowed to int, the same form
                    // SessionManager uses in closeSession.
                    actionListener.startSession(item.connection, (int) item.connection.getId());
                }
            }
        }
    }

    @Override
    public boolean onCheckClick(int position, AnimationCallback callback) {
        return onLongClick(position, callback);
    }

    @Override
    public void onCloseClicked(int position) {
        if (items.size() > position) {
            TerminalsAdapter.ConnectionItem item = items.get(position);
            // Any selection is ended before the session is closed.
            if (actionModeHelper.isActionModeStarted()) {
                actionModeHelper.finishActionMode();
            }
            SessionManager.getInstance().closeSession((int) item.connection.getId(), true);

            Analytics analytics = Analytics.getInstance();
            // The timing value sent is the count of active session ids that SessionManager reports
            // after closeSession returns.
            analytics.sendLabeledTiming("Terminals","Close Button Clicked","Close Button Clicked",
                    SessionManager.getInstance().getActiveSessionIds().size());
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.connections_fragment;
    }

    protected List<ActiveConnection> getActiveConnections() {
        return SessionManager.getInstance().getActiveConnections();
    }

    /**
     * Appends without clearing, so callers clear items first, as refreshList does.
     */
    protected void loadConnections() {
        for (ActiveConnection conn : getActiveConnections()) {
            items.add(new TerminalsAdapter.ConnectionItem(conn));
        }
    }

    public void refreshList() {
        items.clear();
        loadConnections();
        // Removes the pending refresh pass when nothing is open; when refreshList runs inside
        // refreshTask, the repost at the end of that run still follows.
        if (items.size() == 0){
            stopUpdates();
        }

        if (adapter != null){
            // Keeps the adapter's grid flag in step with viewMode before redrawing, which makes
            // toggling the mode followed by refreshList enough to switch row types.
            adapter.setGridMode(viewMode == ViewMode.GRID_MODE);
            adapter.notifyDataSetChanged();
        }
        emptyHint.update(items.size() == 0, null);
    }

    public int getContextMenuRes() {
        return R.menu.connections_contextual_menu;
    }

    public void deleteSelected() {
        // The selected positions are read before the selection is cleared, and each is then looked
        // up in items, so items must still match the adapter's positions.
        List<Integer> selectedItemPositions = adapter.getSelectedItems();
        adapter.clearSelection();

        List<Long> connectionIds = new ArrayList<>();
        for (int i : selectedItemPositions) {
            ActiveConnection con = items.get(i).connection;
            if (con != null) {
                connectionIds.add(con.getId());
            }
        }

        // closeSessions takes a primitive array, so the boxed ids are unboxed one by one.
        long[] ids = new long[connectionIds.size()];
        for (int i = 0; i < connectionIds.size(); i++) {
            ids[i] = connectionIds.get(i);
        }

        actionListener.closeSessions(ids);

    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only delete acts on the whole selection; every other action uses the first selected
        // position, which action mode keeps present because it ends when the selection empties.
        final List<Integer> selected = adapter.getSelectedItems();
        int position = selected.get(0);

        ActiveConnection con = items.get(position).connection;

        if (con != null) {
            switch (item.getItemId()) {
                case R.id.connect:
                    actionListener.connect(con);
                    break;
                case R.id.add_to_host:
                    actionListener.onConnectionOpened(con);
                    break;
                // Duplicate takes the same path as connect, opening another session for the same
                // connection.
                case R.id.duplicate:
                    actionListener.connect(con);
                    break;
                case R.id.close_connection:
                    SessionManager.getInstance().closeSession((int) con.getId(), true);
                    break;
                case R.id.delete:
                    deleteSelected();
                    break;
                default:
                    // An unknown item returns false without finishing the mode; a null connection
                    // skips the switch but still ends the mode below.
                    return false;
            }
        }

        mode.finish();
        return true;
    }


    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return actionModeHelper.createActionMode(getActivity(), mode, menu, getContextMenuRes());
    }


    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selected = adapter.getSelectedItems();
        // Per-connection actions appear only for a single selection. Close is shown only if the
        // connection's id is among the active session ids, and add-to-host only when the
        // connection has no host id.
        if (selected.size() == 1) {
            ActiveConnection selectedCon = items.get(selected.get(0)).connection;
            if (selectedCon != null) {
                menu.setGroupVisible(R.id.menu_group_individual, true);
                menu.findItem(R.id.close_connection).setVisible(false);
                menu.findItem(R.id.add_to_host).setVisible(selectedCon.getHostId() == null);
                for (Integer connectionId : SessionManager.getInstance().getActiveSessionIds()) {
                    // connectionId is unboxed and widened, so this compares numbers, not object
                    // references.
                    if (connectionId == selectedCon.getId()) {
                        menu.findItem(R.id.close_connection).setVisible(true);
                    }
                }
            }
        } else {
            menu.setGroupVisible(R.id.menu_group_individual, false);
        }

        return true;
    }

    private void closeAllConnections(){
        SessionManager.getInstance().closeAllSessions();
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeHelper.reset();
        ThemeManager.resetActionBarStyle(getActivity());
        // Covers the mode being dismissed some other way, such as by back, so no rows stay drawn
        // as selected.
        if (adapter.getSelectedItemCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.terminals_menu, menu);
        final MenuItem changeView = menu.findItem(R.id.change_view);
        if (changeView != null && viewMode != null) {
            // The icon shows the mode a tap would switch to: list mode offers the grid icon, and
            // grid mode the list icon.
            if (viewMode.equals(ViewMode.LIST_MODE)) {
                changeView.setIcon(R.drawable.ic_view_module);
            } else {
                changeView.setIcon(R.drawable.ic_format_list_bulleted);
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem closeAll = menu.findItem(R.id.close_all_connections);

        if (closeAll != null ){
            // Close-all is enabled only while SessionManager reports at least one active session.
            closeAll.setEnabled(SessionManager.getInstance().getActiveSessionIds().size() > 0);
        }

    }

    public ViewMode toggleViewMode() {
        switch (viewMode) {
            case LIST_MODE:
                viewMode = ViewMode.GRID_MODE;
                break;
            case GRID_MODE:
                viewMode = ViewMode.LIST_MODE;
                break;
            // Any value other than the two handled modes falls back to list mode.
            default:
                viewMode = ViewMode.LIST_MODE;
        }
        // refresh session properties
        updateGridLayout();
        return viewMode;
    }

    protected void updateGridLayout(){
        // Does nothing in list mode or when the fragment is detached, because it needs resources
        // and the activity's preferences.
        if (getActivity() == null || viewMode != ViewMode.GRID_MODE) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;

        int columnWidth = getResources().getDimensionPixelSize(R.dimen.host_column_width);
        int sw = getResources().getDisplayMetrics().widthPixels;
        int sh = getResources().getDisplayMetrics().heightPixels;
        // Ratio of the long screen side to the short one, for example 1920 / 1080 = 1.78, so a 200
        // px column becomes a 355 px tall preview.
        float coeff = (float)Math.max(sw, sh) / Math.min(sw, sh);

        for (Integer id : SessionManager.getInstance().getActiveSessionIds()) {
            TerminalSession session = SessionManager.getInstance().getSession(id);
            if (session != null) {
                int width = columnWidth;
                int height = (int) (width * coeff);
                /* apply font properties */
                TerminalMetrics terminalMetrics = new TerminalMetrics();
                // The session's font size (its connection's, else the "fontSize" preference); -1
                // would mean none, and then the preference, default 8, is used, scaled by density.
                int fontSize = SessionManager.getInstance().getTerminalSettings(id).getFontSize();
                if (fontSize == -1) {
                    /* apply default font */
                    String defaultSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("fontSize", "8");
                    // A non-numeric "fontSize" preference makes Integer.valueOf throw; a valid one
                    // such as "8" at density 2 gives 16 px.
                    terminalMetrics.setFontSize((int) (Integer.valueOf(defaultSize) * density));
                } else {
                    terminalMetrics.setFontSize((int) (fontSize * density));
                    // Only a session-specific size is pushed into the emulator's font metrics; the
                    // default branch sizes just the preview grid.
                    session.getEmulator().getFontMetrics().setFontSize(terminalMetrics.getFontSize());
                }
                // Calculate width and height
                float xpi = terminalMetrics.getFontSize();
                float ypi = terminalMetrics.getFontSize();
                // A cell dimension of 0 falls back to the font size in pixels, which also keeps
                // the divisions below away from zero.
                if (terminalMetrics.getCharWidth() != 0) {
                    xpi = terminalMetrics.getCharWidth();
                }
                if (terminalMetrics.getCharHeight() != 0) {
                    ypi = terminalMetrics.getCharHeight();
                }
                // Rows come from the long side and columns from the short side: with a 200 by 355
                // cell and 20 px glyphs, rows = round(17.75) = 18 and columns = 10.
                int rows = Math.round(Math.max(width, height) / ypi);
                int columns = Math.round(Math.min(width, height) / xpi);
                session.resize2(columns, rows, Math.max(width, height),
                        Math.min(width, height));
                session.getEmulator().renderBitmap(Math.max(width, height), Math.min(width, height));
            }
        }
        // Redraws the rows so they pick up the bitmaps that were just rendered.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.change_view:
                ViewMode mode = toggleViewMode();
                switch (mode) {
                    case LIST_MODE:
                        item.setIcon(R.drawable.ic_view_module);
                        spacingDecoration.setVerticalSpace(getResources().getDimensionPixelSize(R.dimen.vertical_space_grid));
                        break;
                    case GRID_MODE:
                        item.setIcon(R.drawable.ic_format_list_bulleted);
                        spacingDecoration.setVerticalSpace(getResources().getDimensionPixelSize(R.dimen.terminal_preview_vertical_space_grid));
                        break;
                }
                // refreshList runs first so that the adapter's grid flag and items are current
                // before refreshUpdates checks items.size() and updateGridLayout renders.
                refreshList();
                refreshUpdates();
                updateGridLayout();
                break;
            case R.id.close_all_connections:
                closeAllConnections();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void refreshUpdates() {
        // The loop runs only in grid mode with at least one connection; list rows have no previews
        // to refresh.
        if (viewMode == ViewMode.GRID_MODE && items.size() > 0) {
            startUpdates();
        } else {
            stopUpdates();
        }
    }

    public void startUpdates() {
        // Clearing first keeps at most one pending pass, and post starts the first pass on the
        // next Handler turn instead of after 3000 ms.
        stopUpdates();
        uiHandler.post(refreshTask);
    }

    private void stopUpdates() {
        uiHandler.removeCallbacks(refreshTask);
    }

    final void onQuickConnectClicked(final View v, final View quickConnectLayout) {
        // Clicks are dropped until setQuickConnectListener has been called.
        if (quickConnectListener != null) {
            quickConnectListener.onQuickConnect(v.findViewById(R.id.quick_connect_cli_layout));
        }
    }

    private void setupQuickConnect(final View v) {
        final ViewGroup quickConnectLayout = (ViewGroup) v.findViewById(R.id.quick_connect_cli_layout);
        QuickConnectLayouts.setup(v, quickConnectLayout);
    }

    @Override
    public void onPause() {
        stopUpdates();
        EventBus.getInstance().unregister(this);
        // Empties the shared list and redraws, so the adapter holds no connections while paused;
        // onResume rebuilds it.
        items.clear();
        adapter.notifyDataSetChanged();

        for (Integer connectionId : SessionManager.getInstance().getActiveSessionIds()) {
            TerminalSession session = SessionManager.getInstance().getSession(connectionId);
            if (session != null){
                Bitmap bitmap = session.getEmulator().getRenderedBitmap(false);
                // Only sessions that still hold a live bitmap have their render cache cleared,
                // which frees the preview images while the screen is away.
                if (bitmap != null && !bitmap.isRecycled()){
                    session.getEmulator().clearRenderCache();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics analytics = Analytics.getInstance();
        analytics.sendScreenName(getString(getTitleResId()));
        analytics.sendLabeledTiming("Terminals","Terminals Screen Opened","Active Connections",
                SessionManager.getInstance().getActiveSessionIds().size());
        // Rebuilds items before refreshUpdates checks their count; registering on the bus last
        // means events arrive only after the first rebuild.
        refreshList();
        refreshUpdates();
        updateGridLayout();
        EventBus.getInstance().register(this);
    }

    public void setQuickConnectListener(QuickConnectListener listener) {
        quickConnectListener = listener;
    }

    public void setActionListener(ConnectionActions actionListener) {
        this.actionListener = actionListener;
    }

    @Subscribe
    public void onNewItemEvent(KeyShortcutHandler.PlainShortcutEvent event) {
        // Opens quick connect with no layout, then posts a toast through the event bus.
        quickConnectListener.onQuickConnect(null);
        EventBus.getInstance().post(new ShowToastEvent(getString(R.string.hotkey_quickconnect_toast)));
    }

    @Subscribe
    public void onSessionStorageServiceConnected(SessionManager.SessionStorageConnectedEvent event) {
        // The session list may have been empty before the storage service connected, so the list,
        // the loop and the previews are all rebuilt.
        refreshList();
        refreshUpdates();
        updateGridLayout();
    }

    @Subscribe
    public void updateCurrentConnections(ConnectionsChangedEvent event) {
        // Rebuilds only the list; the update loop and the preview sizes are left as they are.
        refreshList();
    }

    @Override
    public void onDestroyView() {
        emptyState.detach();
        super.onDestroyView();
        // Saves the mode as its ordinal; onCreate reads it back as an index into
        // ViewMode.values().
        preferences.edit().putInt("LastViewMode", viewMode.ordinal()).apply();
    }
}
