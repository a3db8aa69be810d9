/*
 * Keeps one list of rows, shared with HostsGroupsAdapter, which refreshList rebuilds from the
 * database for the group shown: a groups header and groups, then a hosts header and hosts,
 * filtered by the search words and ordered by the stored sort type. Positions from taps and
 * selections index straight into that list, so whatever rebuilds it while rows are selected
 * (opening a group, a finished sync, a connections event) ends the action mode first. Taps reach
 * the host and group action handlers set by the owner, and host taps do nothing until a host
 * handler is set. Picker mode must be set before the view is created, because the adapter reads it
 * there. Duplicates and deletes write through ApiAdapter, then start a full sync.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.group.GroupEditorFragment;
import com.server.auditor.ssh.client.fragments.editors.local.LocalConnectionEditorFragment;
import com.server.auditor.ssh.client.fragments.editors.remote.RemoteConnectionEditorFragment;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SyncableDBModel;
import com.server.auditor.ssh.client.fragments.EmptyStateHelper;
import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;
import com.server.auditor.ssh.client.fragments.SearchStateEvent;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.navigation.KeyShortcutHandler;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.SearchMenuHelper;
import com.server.auditor.ssh.client.utils.ThemeManager;
import com.server.auditor.ssh.client.utils.data.GroupsPresenter;
import com.server.auditor.ssh.client.utils.sort.SnippetSortType;
import com.server.auditor.ssh.client.utils.sort.SortMenuController;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The hosts and groups of one group (the top level at first), groups first. A tap on a host
 * connects, a tap on a group opens it and Back goes up again; a long press selects rows for the
 * action mode (edit, duplicate, move, copy, delete). Search narrows the rows, hosts with open
 * sessions carry a badge, pull to refresh syncs, and the main screen's add menu adds a host or a
 * group through the action handlers.
 */
public class BaseHostsFragment extends Fragment implements SelectionActionListener, ItemActionListener,
        ActionMode.Callback {

    /**
     * Preference key holding the sort type's name; the sort controller is given the same key, and
     * refreshList reads it back, falling back to SortMenuController.DEFAULT_SORT_TYPE when nothing
     * is stored.
     */
    private static final String SORT_KEY = "hosts_sort_type";

    /** An action of the add menu. */
    public interface ClickCallback {
        void onClick();
    }

    /** What hosts are picked for: local shells are left out then, and SFTP shows no session badge. */
    public enum ConnectionType {
        SFTP, PortForwarding, PortKnocking
    }

    /**
     * The adapter is built on this same list, so refreshList clears and refills it in place and
     * then notifies; every position from a tap or a selection is an index into it.
     */
    protected final List<HostsGroupsAdapter.ListItem> items = new ArrayList<>();
    protected HostsGroupsAdapter adapter;
    protected RecyclerView recyclerView;
    protected final ActionModeHelper actionModeHelper = new ActionModeHelper();
    protected final RecyclerSwipeHelper swipeHelper = new RecyclerSwipeHelper();
    /** The host row last tapped; a reload without a host scrolls back to it. */
    protected HostsGroupsAdapter.ListItem selectedItem;

    private final HostsDBAdapter hostsDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
    private final GroupDBAdapter groupDBAdapter = AppComponent.getInstance().getGroupDBAdapter();
    private final EmptyStateHelper emptyStateHelper = new EmptyStateHelper();
    private MultiSwipeRefreshLayout refreshLayout;
    private FloatingActionMenu fabMenu;
    /**
     * Set through setFabMenuExpanded; while true, canGoBack closes the menu instead of navigating.
     */
    private boolean fabMenuExpanded;
    private SortMenuController sortMenuController;
    private GroupsPresenter groupsPresenter;
    private HostActionHandler hostActionHandler;
    private GroupActionHandler groupActionHandler;
    /**
     * Null for the normal list; any value drops local shells from the rows and is passed to the
     * adapter when the view is created.
     */
    private ConnectionType pickerMode;
    /**
     * Starts empty rather than null, so isHidden can loop over it before setHosts is ever called.
     */
    private List<Host> hiddenHosts = Collections.emptyList();
    /**
     * Null means the top level; both the SQL parent filter in getGroups and the group match in
     * getHosts branch on it.
     */
    private GroupDBModel group;
    /**
     * The raw search text; empty gives no words, so every row matches.
     */
    private String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the toolbar gets no search or sort.
        setHasOptionsMenu(true);
        sortMenuController = new SortMenuController(getActivity(), SORT_KEY, new ForwardingCallback(this));
        // The presenter is given reload as its callback, so after its writes it can rebuild the
        // list and name a host to scroll to.
        groupsPresenter = new GroupsPresenter(getActivity(), this::reload, AppComponent.getInstance().getSyncServiceHelper());
        AppSettings.getInstance().getSyncInProgress().observe(this, new BooleanObserver(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.swipable_recycler_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Each row gets half of these gaps on every side, so neighbouring rows end up one full gap
        // apart.
        recyclerView.addItemDecoration(new SpacingItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid),
                getResources().getDimensionPixelSize(R.dimen.vertical_space_grid)));
        // The adapter must exist before the refreshList call below, which writes to it.
        adapter = new HostsGroupsAdapter(items, this);
        // Picker mode reaches the adapter only here, so setPickerMode must be called before the
        // view is created.
        adapter.setListMode(pickerMode);
        recyclerView.setAdapter(adapter);
        // Paired with detach in onDestroyView, so the helper lives exactly as long as this view.
        swipeHelper.attach(getActivity(), recyclerView);

        emptyStateHelper.setEmptyView(inflater.inflate(R.layout.hosts_empty_layout,
                (ViewGroup) view.findViewById(R.id.empty_view_container)));
        emptyStateHelper.setHintText(R.string.empty_hint_hosts);
        emptyStateHelper.setSearchHintView((TextView) view.findViewById(R.id.search_hint));

        refreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh works whether the list or the empty state is showing.
        refreshLayout.setSwipeableChildren(R.id.recycler_view, R.id.empty_view_container);
        refreshLayout.setOnRefreshListener(new SyncActionListener(this)::onClick);
        // Runs on every view creation; setupFloatingButton clears the menu first, so the buttons
        // are not added twice.
        setupFloatingButton();
        refreshList();
        return view;
    }

    @Override
    public void onDestroyView() {
        swipeHelper.detach();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events arrive only while resumed; changes made while paused are picked up by the
        // refreshList that follows.
        EventBus.getInstance().register(this);
        refreshList();
    }

    @Override
    public void onPause() {
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public int getTitleResId() {
        return R.string.hosts;
    }

    public void setHostActionHandler(HostActionHandler hostActionHandler) {
        this.hostActionHandler = hostActionHandler;
    }

    public void setGroupActionHandler(GroupActionHandler groupActionHandler) {
        this.groupActionHandler = groupActionHandler;
    }

    public void setPickerMode(ConnectionType pickerMode) {
        this.pickerMode = pickerMode;
    }

    /** Leaves these hosts out of the list (a jump-host chain's own hosts and the host it leads to). */
    public void setHosts(List<Host> hosts) {
        // Before the view exists the hosts are only stored, and the first refreshList uses them.
        hiddenHosts = hosts;
        // refreshList writes to the adapter, which exists only after onCreateView.
        if (adapter != null) {
            refreshList();
        }
    }

    /** The group shown, null at the top level. */
    public GroupDBModel getGroup() {
        return group;
    }

    /** Shows the group with this local id, or the top level for null. */
    public void openGroup(Long groupId) {
        // The group is read again from the database by its local id instead of being taken from
        // the caller.
        group = groupId == null ? null : groupDBAdapter.getItemByLocalId(groupId);
        if (adapter != null) {
            // Selected positions belong to the old rows, so the action mode ends before the rows
            // change.
            actionModeHelper.finishActionMode();
            refreshList();
        }
    }

    /**
     * For Back: closes the open add menu, or goes up from a group; true when there is nothing of
     * this screen's own left to close.
     */
    public boolean canGoBack() {
        // An open add menu is closed before any group navigation, so one Back press does just one
        // thing.
        if (fabMenuExpanded) {
            fabMenu.close(true);
            return false;
        }
        if (group != null) {
            // Opens the parent; a null parent id shows the top level.
            openGroup(group.getParentGroupId());
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the list and scrolls to the host with this id, or else to the host row last tapped;
     * without a view (the section not shown) there is nothing to rebuild.
     */
    public void reload(Long hostId) {
        if (getView() == null) {
            return;
        }
        refreshList();
        // Example: reload(null) after tapping host 7 scrolls to host 7's row; reload(12) scrolls
        // to host 12 whatever was tapped; with neither, nothing scrolls.
        Long target = hostId != null ? hostId : selectedItem != null ? selectedItem.host.getId() : null;
        // The loop runs only when there is a target; rows without a host, such as headers and
        // groups, are skipped.
        for (int i = 0; target != null && i < items.size(); i++) {
            if (items.get(i).host != null && items.get(i).host.getId() == target) {
                recyclerView.scrollToPosition(i);
            }
        }
    }

    /** Rebuilds the list in the stored sort order. */
    public void updateList() {
        refreshList();
    }

    /** Reads the rows of the group shown again, keeping only those matching the search. */
    public void refreshList() {
        // Example: the query "  Web  Prod " gives the words ["web", "prod"]; a blank query gives
        // no words, which matches every row.
        String[] words = query.trim().isEmpty() ? new String[0]
                : query.trim().toLowerCase(Locale.getDefault()).split("\\s+");
        // Only the stored name ByName sorts by title; any other stored value sorts by database id,
        // largest first.
        boolean byName = SnippetSortType.ByName.name().equals(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(SORT_KEY, SortMenuController.DEFAULT_SORT_TYPE.name()));
        items.clear();
        List<GroupDBModel> groups = getGroups();
        // Groups compare titles ignoring case, or database ids in descending order.
        Collections.sort(groups, (a, b) -> byName ? a.getTitle().compareToIgnoreCase(b.getTitle())
                : Long.compare(b.getIdInDatabase(), a.getIdInDatabase()));
        for (GroupDBModel child : groups) {
            if (matches(child.getTitle(), words)) {
                items.add(new HostsGroupsAdapter.ListItem(child));
            }
        }
        // The header goes in only when at least one group passed the filter, so an empty section
        // gets no header.
        if (!items.isEmpty()) {
            items.add(0, new HostsGroupsAdapter.ListItem(getString(R.string.groups)));
        }
        // Read after the groups and their header, so it is the index where the hosts header will
        // go. Example: two groups give [header, g1, g2] and hostsStart 3; no groups give
        // hostsStart 0.
        int hostsStart = items.size();
        List<Host> hosts = getHosts();
        Collections.sort(hosts, (a, b) -> byName ? a.getHeaderText().compareToIgnoreCase(b.getHeaderText())
                : Long.compare(b.getId(), a.getId()));
        for (Host host : hosts) {
            // A host is matched on its header text and address joined by a space, so one word can
            // hit the name and another the address.
            if (matches(host.getHeaderText() + " " + host.getHost(), words)) {
                items.add(new HostsGroupsAdapter.ListItem(host));
            }
        }
        // The hosts header is inserted only when at least one host was added after hostsStart.
        if (items.size() > hostsStart) {
            items.add(hostsStart, new HostsGroupsAdapter.ListItem(getString(R.string.hosts)));
        }
        // The same lowered words drive the highlighting in the rows.
        adapter.setHighlightWords(words);
        adapter.notifyDataSetChanged();
        emptyStateHelper.update(items.isEmpty(), query.trim());
        // The title follows the group shown, so it is refreshed together with the rows.
        updateToolbar();
    }

    /**
     * Every word must occur somewhere in the text, in any order; the text is lowered with the same
     * default locale as the words.
     */
    private static boolean matches(String text, String[] words) {
        for (String word : words) {
            if (!text.toLowerCase(Locale.getDefault()).contains(word)) {
                return false;
            }
        }
        return true;
    }

    private List<GroupDBModel> getGroups() {
        // At the top level these are the groups with no parent; deleted groups are filtered out in
        // the same query.
        String parent = group == null ? "parent_group_id IS NULL" : "parent_group_id = " + group.getIdInDatabase();
        return groupDBAdapter.getItemList(parent + " AND status != " + SyncableDBModel.STATUS_DELETED);
    }

    /** The hosts of the group shown but the hidden ones, without local shells when picking. */
    protected List<Host> getHosts() {
        List<Host> hosts = new ArrayList<>();
        // Every host is read and filtered here rather than in the query.
        for (Host host : hostsDBAdapter.getItemsForBaseAdapter()) {
            // Groups are compared by database id, not by object; at the top level only hosts
            // without a group are kept.
            boolean inGroup = group == null ? host.getGroup() == null
                    : host.getGroup() != null && host.getGroup().getIdInDatabase() == group.getIdInDatabase();
            // Any picker mode drops local shells; the normal list keeps them.
            if (inGroup && !isHidden(host) && (pickerMode == null || host.getHostType() != HostType.local)) {
                hosts.add(host);
            }
        }
        return hosts;
    }

    private boolean isHidden(Host host) {
        // Hidden hosts are matched by id, so another Host object for the same host is still
        // hidden.
        for (Host hidden : hiddenHosts) {
            if (hidden.getId() == host.getId()) {
                return true;
            }
        }
        return false;
    }

    /** The title: the open group's, else the screen's. */
    public void updateToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(group == null ? getString(getTitleResId()) : group.getTitle());
        }
    }

    public ActionBar getSupportActionBar() {
        // Null when the activity is not an AppCompatActivity; updateToolbar checks for that.
        return getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    /** The menu this list adds to the toolbar: search and sort. */
    public int getMenuRes() {
        return R.menu.grid_menu;
    }

    /** The pull-to-refresh layout around the list. */
    public MultiSwipeRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    /** The main screen's add menu, null when it has none. */
    public FloatingActionMenu getFloatingButton() {
        return fabMenu;
    }

    /** Fills the main screen's add menu, when it has one, with a new host, group and local terminal. */
    public void setupFloatingButton() {
        // The menu belongs to the activity rather than this fragment's view, so it is looked up
        // there and may be absent.
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (fabMenu != null) {
            // Cleared first because this runs on every onCreateView and would otherwise add the
            // buttons again.
            fabMenu.removeAllMenuButtons();
            fabMenu.addMenuButton(createFabButton(R.string.new_host, new AddActionListener(this)));
            fabMenu.addMenuButton(createFabButton(R.string.new_group, this::addGroup));
            fabMenu.addMenuButton(createFabButton(R.string.new_local_terminal, this::addLocalTerminal));
            fabMenu.showMenuButton(false);
            fabMenu.setOnMenuToggleListener(new FabMenuToggleListener(this));
        }
    }

    private FloatingActionButton createFabButton(int labelRes, ClickCallback callback) {
        FloatingActionButton button = new FloatingActionButton(getActivity());
        button.setLabelText(getString(labelRes));
        // Every button goes through onItemClick, which closes the menu before the action runs.
        button.setOnClickListener(new ItemClickListener(this, callback));
        return button;
    }

    final void onItemClick(ClickCallback callback, View v) {
        // Closing first keeps the menu from staying open over the editor the action opens.
        fabMenu.close(true);
        callback.onClick();
    }

    final void setFabMenuExpanded(boolean expanded) {
        fabMenuExpanded = expanded;
    }

    /**
     * The editor of a new host over the list, in the main screen's content (the main screen opens
     * editors of existing hosts only); Back returns to the list.
     */
    final void addHost() {
        openEditor(RemoteConnectionEditorFragment.newInstance(null));
    }

    /** The editor of a new group, as for a new host. */
    final void addGroup() {
        openEditor(GroupEditorFragment.newInstance(0));
    }

    /** The editor of a new local terminal, as for a new host. */
    final void addLocalTerminal() {
        openEditor(LocalConnectionEditorFragment.newInstance(null));
    }

    private void openEditor(Fragment editor) {
        // Replacing content_frame and adding the transaction to the back stack is what lets Back
        // pop the editor and show this list again.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, editor).addToBackStack(null).commit();
    }

    final void startSync() {
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        // The indicator is set from the current flag at once instead of waiting for its next
        // change.
        setLoading(AppSettings.getInstance().getSyncInProgress().getValue());
    }

    final void setLoading(Boolean loading) {
        if (refreshLayout != null) {
            // A null flag counts as not syncing.
            refreshLayout.setRefreshing(loading != null && loading);
        }
        // Only an explicit false rebuilds: when a sync finishes, the selection ends and the rows
        // are read again; the adapter check skips this before the view exists.
        if (loading != null && !loading && adapter != null) {
            actionModeHelper.finishActionMode();
            refreshList();
        }
    }

    /**
     * Delivered on the main thread because it touches the action mode and the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionsChanged(ConnectionsChangedEvent event) {
        actionModeHelper.finishActionMode();
        refreshList();
    }

    @Subscribe
    public void onNewItemEvent(KeyShortcutHandler.PlainShortcutEvent event) {
        // The new-item keyboard shortcut opens the editor of a new host.
        addHost();
    }

    @Override
    public void onClick(int position, AnimationCallback callback) {
        HostsGroupsAdapter.ListItem item = items.get(position);
        // While selecting, a tap only toggles its row; otherwise type 1 rows carry a group and
        // type 0 rows a host.
        if (actionModeHelper.isActionModeStarted()) {
            toggleSelection(position, callback);
        } else if (item.getType() == 1) {
            openGroup(item.group.getIdInDatabase());
        } else if (item.getType() == 0 && hostActionHandler != null) {
            // Remembered so that a later reload without a host id scrolls back to this row.
            selectedItem = item;
            hostActionHandler.onConnectionSelected(item.host, item.host.getId());
        }
    }

    @Override
    public boolean onLongClick(int position, AnimationCallback callback) {
        if (!actionModeHelper.isActionModeStarted()) {
            // The first long press starts the action mode; later ones only add or remove rows.
            actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
        }
        toggleSelection(position, callback);
        // Always reported as handled.
        return true;
    }

    @Override
    public boolean onCheckClick(int position, AnimationCallback callback) {
        // A tap on the check area behaves exactly like a long press.
        return onLongClick(position, callback);
    }

    private void toggleSelection(int position, AnimationCallback callback) {
        adapter.toggleSelection(position);
        // The row flips to its new state, using the adapter's delay as the speed.
        callback.animate(adapter.isSelected(position), adapter.getDelay());
        // Unselecting the last row ends the action mode; otherwise invalidate runs
        // onPrepareActionMode again to update the title and buttons.
        if (adapter.getSelectedItemCount() == 0) {
            actionModeHelper.finishActionMode();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return actionModeHelper.createActionMode(getActivity(), mode, menu, R.menu.hosts_contextual_menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selected = adapter.getSelectedItems();
        // Starts true so that a selection of hosts alone keeps it; any group row turns it false.
        boolean hostsOnly = true;
        for (int position : selected) {
            hostsOnly &= items.get(position).getType() == 0;
        }
        mode.setTitle(getString(R.string.selected_count, selected.size()));
        // Edit shows for exactly one row of either kind, copy for exactly one host, and duplicate
        // for any number of hosts with no groups. Example: one selected group shows edit but
        // neither copy nor duplicate.
        menu.findItem(R.id.edit).setVisible(selected.size() == 1);
        menu.findItem(R.id.copy).setVisible(hostsOnly && selected.size() == 1);
        menu.findItem(R.id.duplicate).setVisible(hostsOnly);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        List<Host> hosts = new ArrayList<>();
        List<GroupDBModel> groups = new ArrayList<>();
        // Selected rows are split into hosts and groups by type before the chosen action runs.
        for (int position : adapter.getSelectedItems()) {
            if (items.get(position).getType() == 0) {
                hosts.add(items.get(position).host);
            } else {
                groups.add(items.get(position).group);
            }
        }
        int id = item.getItemId();
        // Edit is visible only with one row selected, so when that row is not a host, it is the
        // single group.
        if (id == R.id.edit && hosts.size() == 1) {
            hostActionHandler.onItemSelected(hosts.get(0).getId());
        } else if (id == R.id.edit) {
            groupActionHandler.onItemSelected(groups.get(0).getIdInDatabase());
        } else if (id == R.id.copy) {
            // The host's readable address goes on the clipboard, labelled with its header text;
            // copy is shown only for a single host.
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(hosts.get(0).getHeaderText(), hosts.get(0).getReadableHostname()));
        } else if (id == R.id.move) {
            // Moves the rows into the group shown, or to the top level when none is open; the
            // presenter does the writing.
            groupsPresenter.move(hosts, groups, group == null ? null : group.getIdInDatabase());
        } else if (id == R.id.duplicate) {
            duplicate(hosts);
        } else if (id == R.id.delete) {
            delete(hosts, groups);
        } else {
            // Unknown items are left to other handlers, and the mode stays open.
            return false;
        }
        // Finishing the mode leads to onDestroyActionMode, which clears the selection.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeHelper.reset();
        ThemeManager.resetActionBarStyle(getActivity());
        adapter.clearSelection();
    }

    /** Stores a copy of each host (same settings, group and identity), marked for sync. */
    private void duplicate(List<Host> hosts) {
        for (Host host : hosts) {
            // The copy is built from the full stored row rather than the list's Host, so every
            // saved setting comes along.
            HostDBModel copy = new HostDBModel(hostsDBAdapter.getItemByLocalId(host.getId()).toContentValues());
            // The server id and update time are cleared, so the copy does not carry the original's
            // server identity.
            copy.setIdOnServer(null);
            copy.setUpdatedAtTime(null);
            new ApiAdapter<>(hostsDBAdapter).postItem(copy);
        }
        refreshList();
        // Sync starts after the list has been redrawn from the local rows.
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    /** Marks the hosts deleted, and the groups with everything in them. */
    private void delete(List<Host> hosts, List<GroupDBModel> groups) {
        for (Host host : hosts) {
            // Each host is read again by its local id, so ApiAdapter gets the stored model.
            new ApiAdapter<>(hostsDBAdapter).deleteItem(hostsDBAdapter.getItemByLocalId(host.getId()));
        }
        for (GroupDBModel child : groups) {
            deleteGroup(child);
        }
        refreshList();
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * Depth first: the group's hosts, then each subgroup not yet deleted, recursively, then the
     * group itself. Example: group A holding subgroup B with host h marks h, then B, then A.
     */
    private void deleteGroup(GroupDBModel target) {
        for (HostDBModel host : hostsDBAdapter.getItemsListByGroupId(target.getIdInDatabase())) {
            new ApiAdapter<>(hostsDBAdapter).deleteItem(host);
        }
        for (GroupDBModel child : groupDBAdapter.getItemList("parent_group_id = " + target.getIdInDatabase()
                + " AND status != " + SyncableDBModel.STATUS_DELETED)) {
            deleteGroup(child);
        }
        new ApiAdapter<>(groupDBAdapter).deleteItem(target);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuRes(), menu);
        sortMenuController.inflateMenu(menu, inflater);
        SearchMenuHelper searchHelper = new SearchMenuHelper(getActivity(), (MenuItemImpl) menu.findItem(R.id.search));
        searchHelper.setup();
        searchHelper.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Posts the search state on the event bus: false when search opens, true when it
                // closes.
                EventBus.getInstance().post(new SearchStateEvent(false));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing search drops the query, so the full list comes back.
                query = "";
                refreshList();
                EventBus.getInstance().post(new SearchStateEvent(true));
                return true;
            }
        });
        searchHelper.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting does the same as typing, so every change refilters at once.
                return onQueryTextChange(text);
            }

            @Override
            public boolean onQueryTextChange(String text) {
                query = text;
                refreshList();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_type) {
            sortMenuController.showSortDialog(getActivity());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
