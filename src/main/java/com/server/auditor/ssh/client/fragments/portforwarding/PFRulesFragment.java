/*
 * Lists saved port-forwarding rules under active and inactive headers, with search and
 * multi-selection through an action mode. It also offers commands to create, start, stop, edit and
 * delete rules. refreshRules reloads ruleItems from the database adapter, then filterRules
 * rebuilds the items list through findMatchingRules and fillItems, and the adapter is told the
 * whole data set changed. This reload runs on resume, when session storage connects and after
 * deletes. items is the same list object the adapter reads, so adapter positions index straight
 * into it. Starting, editing and deleting go through the PortForwardingRuleActions object given to
 * setActionHandler, and event bus subscriptions hold only between onResume and onPause.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valmenex.terminal.session.BackgroundSession;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.fragments.EmptyStateHelper;
import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;
import com.server.auditor.ssh.client.fragments.SearchStateEvent;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.SpacingItemDecoration;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.SearchMenuHelper;
import com.server.auditor.ssh.client.utils.ThemeManager;
import com.server.auditor.ssh.client.utils.ToolbarTints;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.navigation.KeyShortcutHandler;
import com.server.auditor.ssh.client.navigation.ShowToastEvent;
import com.server.auditor.ssh.client.session.SessionManager;

import org.greenrobot.eventbus.Subscribe;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PFRulesFragment extends Fragment implements ActionMode.Callback, SelectionActionListener,
        PFRulesAdapter.OnRuleActionListener {

    private RecyclerView recyclerView;
    protected FloatingActionButton fab;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    protected PFRulesAdapter adapter;
    /**
     * Flat list of headers and rules; the adapter is built over this same object, so it has to be
     * changed in place, never reassigned.
     */
    protected List<PFRulesAdapter.ListItem> items = new ArrayList<>();
    /**
     * Every rule loaded from the database before search filtering; items is rebuilt from it.
     */
    protected List<PFRuleViewItem> ruleItems = new ArrayList<>();
    /**
     * Tracks whether the contextual action mode is running and holds its ActionMode object.
     */
    protected ActionModeHelper selectionManager = new ActionModeHelper();

    /**
     * Taken from the app component when the fragment is constructed.
     */
    private PFRulesDBAdapter dbAdapter = AppComponent.getInstance().getPFRulesDBAdapter();
    private String activeTitle;
    private String inactiveTitle;
    private EmptyStateHelper emptyStateHelper = new EmptyStateHelper();
    private Toolbar toolbar;
    private MenuItemImpl searchMenuItem;
    private boolean searching = false;
    /**
     * Kept so that refreshRules reapplies the current search; an empty string means no filter.
     */
    private String searchQuery = "";
    private RecyclerSwipeHelper recyclerHelper = new RecyclerSwipeHelper();

    /**
     * Asks the app's sync service helper for a full sync; being static, it needs no fragment
     * instance.
     */
    static final void startFullSync2() {
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }


    /**
     * Receives start, edit and delete requests; onClick skips starting while it is null, but the
     * action-mode commands call it directly.
     */
    private PortForwardingRuleActions actionHandler;

    private void openFragment(Fragment fragment) {
        // Swaps the main content frame for the given fragment and adds the step to the back stack,
        // so Back returns to this list.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack((String)null).commit();
    }


    /**
     * Expanding search switches the action bar to the search style, hides the fab and posts
     * SearchStateEvent(false); collapsing reverses these, clears the stored query and marks search
     * as off.
     */
    private MenuItem.OnActionExpandListener createExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ThemeManager.resetActionBarStyle(getActivity());
                ToolbarTints.
                        tintToolbarIcons(toolbar, ContextCompat.getColor(getActivity(), R.color.white));
                emptyStateHelper.update(items.size() == 0, null);
                fab.show(true);
                searchQuery = "";
                searching = false;
                EventBus.getInstance().post(new SearchStateEvent(true));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ThemeManager.setActionBarStyle(getActivity(), ThemeManager.ActionBarStyle.Search);
                ToolbarTints.
                        tintToolbarIcons(toolbar, ContextCompat.getColor(getActivity(), R.color.secondary_text));
                fab.hide(true);
                searching = true;
                EventBus.getInstance().post(new SearchStateEvent(false));
                return true;
            }
        };
    }

    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change refilters, so results follow each keystroke.
                applySearchQuery(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchQuery(query);
                return true;
            }
        };
    }

    /**
     * Stores the query, rebuilds items from it and redraws the whole list.
     */
    private void applySearchQuery(String query) {
        searchQuery = query;
        filterRules(searchQuery);
        adapter.notifyDataSetChanged();
    }

    private void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);

        // Titles are read here in onCreateView, before any fillItems call, since the first
        // refreshRules runs in onResume.
        activeTitle = getString(R.string.active_pf_rules);
        inactiveTitle = getString(R.string.inactive_pf_rules);

        recyclerView.addItemDecoration(new SpacingItemDecoration(horizontalSpace, verticalSpace));
        // The adapter gets this same items list and this fragment as its listener.
        adapter = new PFRulesAdapter(items, this);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    // Each header is added once, right before the first rule of its group
    private void fillItems(List<PFRuleViewItem> foundItems) {
        // Both headers are created up front and set to null once added, so null means that header
        // is already in the list; an empty foundItems adds no headers at all.
        PFRulesAdapter.ListItem activeHeader = null;
        PFRulesAdapter.ListItem inactiveHeader = null;

        inactiveHeader = new PFRulesAdapter.ListItem(inactiveTitle);
        activeHeader = new PFRulesAdapter.ListItem(activeTitle);

        // The grouping holds only when all active rules come before all inactive ones: [active A,
        // inactive B, active C] yields [Active, A, Inactive, B, C], which places C under the
        // inactive header.
        for (PFRuleViewItem item : foundItems) {

            if (item.isActive()) {
                if (activeHeader != null) {
                    items.add(activeHeader);
                    activeHeader = null;
                }
            } else {

                if (inactiveHeader != null) {
                    items.add(inactiveHeader);
                    inactiveHeader = null;
                }

            }
            items.add(new PFRulesAdapter.ListItem(item));

        }

    }

    /**
     * Lowercases the query with the default locale, rebuilds items and updates the empty view from
     * the new count; the adapter is not notified here, its callers do that.
     */
    private void filterRules(String query) {
        setItems(findMatchingRules(query.toLowerCase(Locale.getDefault())));
        emptyStateHelper.update(items.size() == 0, query);


    }

    private int getEmptyLayoutId() {
        return R.layout.port_forwarding_empty_layout;
    }

    private void openNewRuleForm() {
        // A null model opens the form for a new rule.
        openFragment(PortForwardingFragment.newInstance((RuleDBModel) null));
    }

    @Override
    public int getTitleResId() {
        return R.string.port_forwarding;
    }

    public int getContextMenuId() {
        return R.menu.pfrules_contextual_menu;
    }

    /**
     * An empty query returns every rule in loaded order. Otherwise the query is split on
     * whitespace, and a rule matches when any term is a substring of its lowercased URI,
     * description or host. Results are ordered by term first: for "db web", rules containing db
     * come before rules containing only web.
     */
    protected List<PFRuleViewItem> findMatchingRules(String query) {
        // Sized to ruleItems, since no rule is added twice.
        List<PFRuleViewItem> result = new ArrayList<>(ruleItems.size());

        if (query.isEmpty()) {
            result.addAll(ruleItems);
        } else {
            String[] terms = query.split("\\s+");
            String lowercaseText;
            URI path;
            for (String term : terms) {
                for (PFRuleViewItem item : ruleItems) {
                    path = item.getUri();
                    if (path != null) {
                        lowercaseText = path.toString().toLowerCase(Locale.getDefault());
                        // The contains check keeps a rule from being added again when another
                        // field or term also matches it.
                        if (lowercaseText.contains(term) && !result.contains(item)) {
                            result.add(item);
                        }
                    }

                    lowercaseText = item.getDescription();
                    if (lowercaseText != null) {
                        lowercaseText = lowercaseText.toLowerCase(Locale.getDefault());
                        if (lowercaseText.contains(term) && !result.contains(item)) {
                            result.add(item);
                        }
                    }

                    lowercaseText = item.getHost();
                    if (lowercaseText != null) {
                        lowercaseText = lowercaseText.toLowerCase(Locale.getDefault());
                        if (lowercaseText.contains(term) && !result.contains(item)) {
                            result.add(item);
                        }
                    }

                }
            }
        }

        return result;
    }

    public void setActionHandler(PortForwardingRuleActions actionHandler) {
        this.actionHandler = actionHandler;
    }

    /**
     * A null argument stops the refresh indicator, as false does.
     */
    final void setRefreshing(Boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing != null && refreshing);
    }

    /**
     * Clears and refills the shared list in place; the caller must notify the adapter.
     */
    public void setItems(List<PFRuleViewItem> foundItems) {
        items.clear();
        fillItems(foundItems);
    }

    /**
     * Outside action mode, toggles the row's selection, animates it with a 300 ms delay and starts
     * the action mode with this fragment as callback; inside the mode it behaves like a plain tap.
     */
    @Override
    public boolean onLongClick(int position, AnimationCallback animation) {
        adapter.setDelay(300L);
        if (!selectionManager.isActionModeStarted()) {
            adapter.toggleSelection(position);
            animation.animate(adapter.isSelected(position), adapter.getDelay());
            selectionManager.startActionMode((AppCompatActivity) getActivity(), this);
        } else {
            onClick(position, animation);
        }
        return true;
    }

    @Override
    public boolean onCheckClick(int position, AnimationCallback animation) {
        // A tap on the row's icon is routed through the long-click path, so outside selection mode it
        // starts selection instead of connecting.
        return onLongClick(position, animation);
    }

    /**
     * In action mode a tap toggles the row; when nothing stays selected the mode ends, otherwise
     * invalidate re-runs onPrepareActionMode to update the menu. Outside the mode a tap on a rule
     * row starts that rule, and taps on headers do nothing.
     */
    @Override
    public void onClick(int position, AnimationCallback animation) {
        if (selectionManager.isActionModeStarted()) {
            adapter.setDelay(300L);
            adapter.toggleSelection(position);
            animation.animate(adapter.isSelected(position), adapter.getDelay());
            if (adapter.getSelectedItemCount() == 0) {
                selectionManager.getActionMode().finish();
            } else {
                selectionManager.getActionMode().invalidate();
            }
        } else {
            PFRulesAdapter.ListItem item = items.get(position);
            if (actionHandler != null && item.getViewType() == 1) {
                actionHandler.startRule(item.ruleItem, item.ruleItem.getId());
            }

        }
    }

    /**
     * Stops forwarding only for a rule item that is active and whose id is among SessionManager's
     * active ids; positions at or past the end of items are ignored.
     */
    @Override
    public void onRuleSelected(int pos) {
        List<Integer> sessionsIds = SessionManager.getInstance().getActiveRuleIds();

        if (items.size() > pos) {
            PFRulesAdapter.ListItem item = items.get(pos);
            // The id is cast to int because the active ids are Integers, as in the adapter's bind.
            if (item.ruleItem != null && item.ruleItem.isActive() && sessionsIds.contains((int) item.ruleItem.getId())) {
                // The session is looked up before stopping, and when one was found its listener is
                // cleared afterward; any running selection is then dropped with a zero delay.
                BackgroundSession session = SessionManager.getInstance().getRuleSession(item.ruleItem.getId());
                SessionManager.getInstance().stopPortForwarding(item.ruleItem.getId());
                if (session != null)
                    session.setListener(null);
                if (selectionManager != null && selectionManager.isActionModeStarted()) {
                    adapter.setDelay(0);
                    adapter.clearSelection();
                    selectionManager.finishActionMode();
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Enabling the options menu lets onCreateOptionsMenu run; the toolbar is looked up in the
        // host activity, which must already hold a view with id toolbar.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The swipeable recycler layout below is inflated straight into the grid layout's content
        // frame, since that frame is passed as root.
        View view = inflater.inflate(R.layout.grid_view_layout, container, false);
        View contentView = inflater.inflate(R.layout.swipable_recycler_fragment,
                ((FrameLayout) view.findViewById(R.id.content_frame)));
        ViewGroup emptyViewContainer = (ViewGroup) contentView
                .findViewById(R.id.empty_view_container);
        // getEmptyLayoutId returns a fixed resource, so this branch depends only on the empty view
        // container being present in the layout.
        if (getEmptyLayoutId() != 0 && emptyViewContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutId(), emptyViewContainer);
            emptyStateHelper.setEmptyView(emptyView);
            emptyStateHelper.setHintText(R.string.empty_hint_pfrules);
            TextView hintView = (TextView) view.findViewById(R.id.search_hint);
            emptyStateHelper.setSearchHintView(hintView);
        }

        // The adapter has to exist before onResume calls refreshRules; setupFab reads its views
        // from the host activity.
        setupRecyclerView(view);
        setupFab();

        swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Set the color scheme of the SwipeRefreshLayout by providing 3 color resource ids
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Only the recycler view can start a pull-to-refresh.
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);

        swipeRefreshLayout.setOnRefreshListener(createRefreshListener());

        recyclerHelper.attach(getActivity(), recyclerView);

        // Sync progress is observed for this fragment's lifecycle, and the observer is handed the
        // fragment itself.
        AppSettings.getInstance().getSyncInProgress().observe(this,
                new ConnectionStateObserver(this));

        return view;
    }


    /**
     * Returns the static listener held by RefreshListenerHolder, one object shared by every
     * instance.
     */
    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return RefreshListenerHolder.refreshListener;

    }


    @Override
    public void onDestroyView() {
        // The swipe helper is detached before the base class tears down the view.
        recyclerHelper.detach();
        super.onDestroyView();
    }

    /**
     * Handled commands return true and finish the mode, which runs onDestroyActionMode; unknown
     * ids return false and leave it open. Connect starts only the first selected rule, while close
     * stops forwarding for every selected one.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.edit:
                editSelectedRule();
                break;
            case R.id.delete:
                deleteSelectedRules();
                break;
            case R.id.connect:
                List<Integer> list = adapter.getSelectedItems();
                PFRuleViewItem item_ = items.get(list.get(0)).ruleItem;
                actionHandler.startRule(item_, item_.getId());
                break;
            case R.id.close: {
                for (int i : adapter.getSelectedItems()) {
                    PFRuleViewItem item_2 = items.get(i).ruleItem;
                    SessionManager.getInstance().stopPortForwarding(item_2.getId());
                }
                break;
            }
            default:
                result = false;
                break;
        }
        if (result) {
            mode.finish();
        }
        return result;
    }

    /**
     * Acts only when exactly one item is selected and it is a rule row, handing its id, cast to
     * int, to handleRuleById.
     */
    public void editSelectedRule() {
        List<Integer> list = adapter.getSelectedItems();
        if (list != null && list.size() == 1) {
            PFRulesAdapter.ListItem item = items.get(list.get(0));
            if (item.getViewType() == 1) {
                actionHandler.handleRuleById((int) item.ruleItem.getId());

            }
        }
    }

    /**
     * Does nothing with an empty selection. Otherwise it builds one id per selected position, with
     * -1 for a header: a header and two rules with ids 10 and 12 give {-1, 10, 12}. The list is
     * reloaded after the handler deletes.
     */
    public void deleteSelectedRules() {
        List<Integer> list = adapter.getSelectedItems();
        if (list.size() == 0)
            return;
        adapter.setDelay(0);
        long[] ids = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ids[i] = -1;
            int pos = list.get(i);
            if (items.get(pos).getViewType() == 1) {
                ids[i] = items.get(pos).ruleItem.getId();
            }
        }
        actionHandler.deleteRules(ids);
        refreshRules();
    }

    /**
     * The fab is hidden only when the helper actually creates the mode.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean result = selectionManager.createActionMode(getActivity(), mode, menu,
                getContextMenuId());
        if (result) {
            fab.hide(true);
        }
        return result;
    }

    /**
     * Sets the title to the count, such as "3 selected". With one selection edit is shown, and
     * connect or close appears as the rule is inactive or active. With several, edit is hidden,
     * connect shows only if no rule is active, and close and the individual group only if all are.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean result = true;
        List<Integer> list = adapter.getSelectedItems();
        mode.setTitle(Integer.toString(list.size()) + " selected");
        menu.setGroupVisible(R.id.menu_group_individual, list.size() == 1);
        if (list.size() == 1) {
            if (list.get(0) >= 0 && list.get(0) < adapter.getItemCount()) {
                boolean isActive = true;
                for (int i : list) {
                    isActive &= items.get(i).ruleItem.isActive();
                }
                menu.setGroupVisible(R.id.menu_group_individual, isActive);
                menu.findItem(R.id.close).setVisible(isActive);
            }
            boolean activeSession = items.get(list.get(0)).ruleItem.isActive();
            menu.setGroupVisible(R.id.menu_group_individual, true);
            menu.findItem(R.id.connect).setVisible(!activeSession);
            menu.findItem(R.id.close).setVisible(activeSession);
            menu.findItem(R.id.edit).setVisible(true);
        } else {
            if (list.get(0) >= 0 && list.get(0) < adapter.getItemCount()) {
                boolean isActive = true;
                boolean hasActive = false;
                for (int i : list) {
                    isActive &= items.get(i).ruleItem.isActive();
                    hasActive |= items.get(i).ruleItem.isActive();
                }
                menu.setGroupVisible(R.id.menu_group_individual, isActive);
                menu.findItem(R.id.connect).setVisible(!hasActive);
                menu.findItem(R.id.close).setVisible(isActive);
            }
            menu.findItem(R.id.edit).setVisible(false);
        }
        return result;
    }


    /**
     * Resets the helper, restores the action bar and fab, and clears any remaining selection with
     * a full redraw.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        selectionManager.reset();
        ThemeManager.resetActionBarStyle(getActivity());
        fab.show(true);
        if (adapter.getSelectedItemCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Nothing is inflated while the fragment has no activity.
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            searchMenuItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                // The helper wires the search view to the expand and query listeners defined
                // above.
                SearchMenuHelper helper = new SearchMenuHelper(getActivity(), searchMenuItem);
                helper.setup();
                helper.setOnActionExpandListener(createExpandListener());
                helper.setOnQueryTextListener(createQueryListener());
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void setupFab() {
        // The activity's shared floating action menu is emptied; this list uses only the single
        // add button.
        FloatingActionMenu actionMenu = (FloatingActionMenu) getActivity().findViewById(R.id
                .floating_action_menu);
        if (actionMenu != null) {
            actionMenu.removeAllMenuButtons();
            actionMenu.setIconAnimated(false);
        }
        fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.setOnClickListener(new AddRuleClickListener(this));
            fab.setEnabled(true);
        }
        updateFabVisibility();
    }

    final void onNewRuleClick(View view) {
        openNewRuleForm();
    }

    protected void updateFabVisibility() {
        // fab.isHidden() is checked before any host lookup; when it returns false the method returns
        // early without touching the button or the hint.
        if (fab == null || !fab.isHidden()) {
            return;
        }
        // The host list is read from the hosts database each time this runs with the fab hidden.
        List<Host> list = AppComponent.getInstance().getHostsDBAdapter()
                .getItemsForBaseAdapter();
        // The first non-local host calls fab.show(false) once; with only local hosts that call is
        // skipped.
        for (Host item : list) {
            if (item.getType() != ConnectionType.local) {
                fab.show(false);
                break;
            }
        }
        // When no non-local host brought the fab back, the empty-state hint switches to the
        // no-hosts text.
        if (!fab.isShown()) {
            emptyStateHelper.setHintText(R.string.empty_hint_pfrules_no_hosts);
        }
    }

    /**
     * Search appears only when items holds entries, headers included.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.search) != null) {
            menu.findItem(R.id.search).setVisible(items.size() > 0);
        }
    }

    /**
     * Registering here and unregistering in onPause limits event delivery to the resumed state;
     * the list also reloads on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
        refreshRules();

    }

    @Override
    public void onPause() {
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Reloads all rules and reapplies the stored query; the adapter is null before onCreateView,
     * so it is notified only once it exists.
     */
    public void refreshRules() {
        ruleItems.clear();
        ruleItems.addAll(dbAdapter.getItemsForBaseAdapter(SessionManager.getInstance().getActiveRuleIds()));
        filterRules(searchQuery);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // While searching, the menu is left alone, so a query that matches nothing does not hide
        // the search item it is being typed into.
        if (getActivity() != null && !searching) {
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    /**
     * The new-rule shortcut opens the blank rule form and posts a toast with the
     * hotkey_new_rule_toast text.
     */
    @Subscribe
    public void onNewItemEvent(KeyShortcutHandler.PlainShortcutEvent event) {
        openNewRuleForm();
        EventBus.getInstance().post(new ShowToastEvent(getString(R.string.hotkey_new_rule_toast)));
    }

    /**
     * refreshRules reads active rule ids from SessionManager, so the list is reloaded when its
     * session storage connects.
     */
    @Subscribe
    public void onSessionStorageServiceConnected(SessionManager.SessionStorageConnectedEvent event) {
        refreshRules();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pull-to-refresh is enabled exactly when sync is enabled; the layout is null until the
        // view has been created.
        if (swipeRefreshLayout != null) {
            if (!AppSettings.getInstance().isSyncEnabled()) {
                swipeRefreshLayout.setEnabled(false);
            } else {
                swipeRefreshLayout.setEnabled(true);
            }

        }
    }

}
