/*
 * Shows shell snippets and port knocking entries in one searchable list, and lets the user run,
 * open, create, edit or delete them. A background loader builds the full list from the local
 * databases and sorts the snippets. The fragment keeps that result unfiltered and derives a
 * filtered copy for the adapter whenever the query or the data changes. Reloads are triggered on
 * resume, when a sync ends and when the sort order changes. Long presses start an action mode for
 * multi-selection. Running a snippet pushes a target picker, then hands the chosen hosts or
 * sessions to a processing activity.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.fragments.EmptyStateHelper;
import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;
import com.server.auditor.ssh.client.fragments.SearchStateEvent;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hostlist.SpacingItemDecoration;
import com.server.auditor.ssh.client.fragments.identities.IdentityListFragment2;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.SearchMenuHelper;
import com.server.auditor.ssh.client.utils.ThemeManager;
import com.server.auditor.ssh.client.utils.ToolbarTints;
import com.server.auditor.ssh.client.utils.sort.SnippetSortType;
import com.server.auditor.ssh.client.utils.sort.SortMenuController;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.navigation.KeyShortcutHandler;
import com.server.auditor.ssh.client.navigation.ShowToastEvent;
import com.server.auditor.ssh.client.ssh.terminal.history.ToggleTerminalSearchEvent;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SnippetListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks,
        ActionMode.Callback,
        SelectionActionListener, ItemActionListener {

    /**
     * Tracks whether the contextual action mode is active and holds its ActionMode. Clicks, long
     * presses and the action mode callbacks branch on it.
     */
    protected ActionModeHelper actionModeController = new ActionModeHelper();
    protected SnippetTargetsAdapter adapter;
    protected RecyclerView recyclerView;
    private RecyclerSwipeHelper swipeHelper = new RecyclerSwipeHelper();

    /**
     * Rows the adapter shows: the current filter result, header rows included. It is passed to the
     * adapter in initRecyclerView and only cleared and refilled in place, never reassigned, before
     * notifyDataSetChanged is called.
     */
    private List<SnippetTargetsAdapter.ListItem> displayedItems = new ArrayList<>();
    /**
     * Unfiltered rows from the last load, header rows included. It is the source every filter pass
     * reads from.
     */
    private List<SnippetTargetsAdapter.ListItem> allItems = new ArrayList<>();
    protected EmptyStateHelper emptyViewHelper = new EmptyStateHelper();
    private SnippetSyncHandler callback;
    /**
     * Stays true until the first load finishes, so the empty state is not shown while nothing has
     * been loaded yet.
     */
    private boolean initialLoad = true;
    private Toolbar toolbar;
    private SortMenuController sortController;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionMenu floatingActionMenu;
    /**
     * Last query typed into the search view. It is reapplied after every load so new data keeps
     * the current filter.
     */
    private String searchQuery = "";
    private MenuItemImpl searchMenuItem;
    /**
     * While true, loads skip invalidateOptionsMenu, so the menu is not rebuilt under an expanded
     * search view.
     */
    private boolean searchExpanded = false;
    /**
     * When set, onResume skips its reload.
     */
    private boolean reloadSuppressed = false;
    private boolean searchMode;

    public void setCallback(SnippetSyncHandler callback) {
        this.callback = callback;
    }

    private void setSearchActive(boolean active) {
        this.searchMode = active;
    }

    protected SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return SnippetRefreshListener.instance;
    }

    /**
     * The floating action menu is looked up in the activity, so all existing buttons are removed
     * before the two snippet buttons are added. Without that step, each new view would add
     * duplicates. The single floating action button is then hidden, leaving only the menu.
     */
    protected void setupFloatingMenu() {
        floatingActionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (floatingActionMenu != null) {
            floatingActionMenu.removeAllMenuButtons();
            floatingActionMenu.setIconAnimated(false);
            floatingActionMenu.setOnMenuToggleListener(new MenuToggleListener(this));
            floatingActionMenu.showMenuButton(false);
        }
        addSnippetButton();
        addPortKnockButton();
        collapseFloatingMenu();

        FloatingActionButton floatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (floatingActionButton != null) {
            floatingActionButton.setImageResource(R.drawable.fab_add);
            floatingActionButton.hide(false);
            floatingActionButton.setEnabled(true);
        }
    }

    /**
     * Starts a full sync through the app-wide sync service helper; it is static, so it needs no
     * fragment instance.
     */
    static final void triggerFullSync() {
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * Closes the menu without animation, and only if it is open.
     */
    protected void collapseFloatingMenu() {
        if (floatingActionMenu != null && floatingActionMenu.isOpened()) {
            floatingActionMenu.close(false);
        }
    }

    protected void addSnippetButton() {
        FloatingActionButton button = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.snippets_new_snippet_menu_button, floatingActionMenu,
                        false);
        NewSnippetClickListener clickAction = new NewSnippetClickListener(this);
        addMenuButton(button, clickAction);
    }

    protected void addPortKnockButton() {
        FloatingActionButton button = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.snippets_new_port_knock_menu_button, floatingActionMenu,
                        false);
        NewPortKnockClickListener clickAction = new NewPortKnockClickListener(this);
        addMenuButton(button, clickAction);
    }

    /**
     * The button's click goes through a SnippetHostClickListener that wraps the given action. The
     * button is attached only when the activity actually has a floating menu.
     */
    private void addMenuButton(FloatingActionButton button, IdentityListFragment2.ClickAction clickAction) {
        button.setOnClickListener(new SnippetHostClickListener(this, clickAction));
        if (floatingActionMenu != null) {
            floatingActionMenu.addMenuButton(button);
        }
    }

    public int getEmptyLayoutRes() {
        return R.layout.snippets_empty_layout;
    }

    /**
     * Builds the grid with spacing from dimension resources. The adapter is created over
     * displayedItems, so later filter passes change what it shows.
     */
    private void initRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        int horizontalSpace = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int verticalSpace = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new SpacingItemDecoration(horizontalSpace, verticalSpace));

        adapter = new SnippetTargetsAdapter(displayedItems, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public int getTitleResId() {
        return R.string.snippets_title;
    }

    @Override
    public void onClick(int position, AnimationCallback animationCallback) {
        if (actionModeController.isActionModeStarted()) {
            adapter.setSelectedId(300);
            adapter.toggleSelection(position);
            animationCallback.animate(adapter.isSelected(position), adapter.getSelectedId());

            int count = adapter.getSelectedItemCount();
            if (count == 0) {
                actionModeController.getActionMode().finish();
            } else {
                actionModeController.getActionMode().invalidate();
            }
        } else {
            SnippetTargetsAdapter.ListItem item = displayedItems.get(position);

            ThemeManager.resetActionBarStyle(getActivity());
            ToolbarTints.tintToolbarIcons(toolbar, getResources().getColor(R.color.white));

            // item type 0 is a snippet, 1 is a port knocking entry
            if (item.getType() == 0) {
                runSnippetById(item.snippetItem.getId());
            } else if (item.getType() == 1) {
                openPortKnockingById(item.portKnockingItem.getId());
            }
        }
    }

    /**
     * A tap on the row's check area is treated the same as a long press.
     */
    @Override
    public boolean onCheckClick(int position, AnimationCallback animationCallback) {
        return onLongClick(position, animationCallback);
    }

    @Override
    public boolean onLongClick(int position, AnimationCallback animationCallback) {
        adapter.setSelectedId(300);
        if (!actionModeController.isActionModeStarted()) {
            adapter.toggleSelection(position);
            animationCallback.animate(adapter.isSelected(position), adapter.getSelectedId());
            actionModeController.startActionMode((AppCompatActivity) getActivity(), this);
        } else {
            onClick(position, animationCallback);
        }
        return true;
    }

    /**
     * Loads the snippet by local id and marks it for execution before opening the target picker.
     * If no row exists for that id, nothing happens.
     */
    protected void runSnippetById(long id) {
        SnippetDBModel snippetDBModel = AppComponent.getInstance().getSnippetDBAdapter()
                .getItemByLocalId(id);

        if (snippetDBModel != null) {
            SnippetItem snippetItem = new SnippetItem(snippetDBModel);
            snippetItem.setExecute(true);
            runShellSnippet(snippetItem);
        }
    }

    /**
     * Pushes the port knocking picker for the stored entry onto an unnamed back stack entry. A
     * missing row does nothing.
     */
    protected void openPortKnockingById(long id) {
        PortKnockingDBModel portKnockingModel = AppComponent.getInstance().getPortKnockingDBAdapter()
                .getItemByLocalId(id);

        if (portKnockingModel != null) {
            PortKnockingItem knockingItem = new PortKnockingItem(portKnockingModel);

            PortKnockingPickerFragment portKnockingPickerFragment = new PortKnockingPickerFragment();
            portKnockingPickerFragment.setKnockingItem(knockingItem);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, portKnockingPickerFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Pushes the executor fragment under the back stack name "shell snippet execution";
     * executeSnippet later pops that name. The listener is attached to the same fragment instance
     * after the transaction is committed.
     */
    protected void runShellSnippet(SnippetItem snippetItem) {
        final SnippetExecutorFragment fragment = new SnippetExecutorFragment();
        fragment.setSnippet(snippetItem);
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.alpha_down_in, R.anim.alpha_down_out)
                .setReorderingAllowed(true)
                .replace(R.id.content_frame, fragment)
                .addToBackStack("shell snippet execution")
                .commit();
        fragment.setListener(new SnippetExecutorFragment.OnTargetsSelectedListener() {
            @Override
            public void onTargetsSelected(final ArrayList<Integer> terminals) {
                // Clearing the listener first means only the first selection starts an execution.
                // Terminal picks become session ids and are never a dry run.
                fragment.setListener(null);
                executeSnippet(snippetItem, false, null, terminals);
            }

            @Override
            public void onHostsSelected(final boolean isDryRun, final ArrayList<Integer> hosts) {
                // Host picks carry the dry-run flag and no session ids.
                fragment.setListener(null);
                executeSnippet(snippetItem, isDryRun, hosts, null);
            }
        });
    }

    /**
     * Pops back to and including the named executor entry, so the picker is gone when the user
     * returns. It then starts the processing activity with the snippet, the dry-run flag and
     * whichever id list is non-null. Nothing happens if the fragment is detached from its
     * activity.
     */
    private void executeSnippet(final SnippetItem snippetItem,
                                final boolean isDryRun,
                                ArrayList<Integer> hosts,
                                ArrayList<Integer> sessions) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            fragmentActivity.getSupportFragmentManager().popBackStack("shell snippet execution", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Intent intent = new Intent(fragmentActivity, SnippetProcessingActivity.class);
            intent.putExtra("snippet_processing_snippet_item", snippetItem);
            intent.putExtra("snippet_processing_add_extension", isDryRun);
            if (hosts != null) {
                intent.putExtra("snippet_processing_host_ids_list", hosts);
            }
            if (sessions != null) {
                intent.putExtra("snippet_processing_session_ids_list", sessions);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            fragmentActivity.startActivity(intent);
            getActivity().overridePendingTransition(R.anim.alpha_down_in, R.anim.alpha_down_out);
        }
    }

    /**
     * Replaces the content with the port knocking editor; openNewPortKnock passes null for this
     * model.
     */
    private void openPortKnockingEditor(PortKnockingDBModel portKnockingDBModel) {
        PortKnockingFragment portKnockingFragment = PortKnockingFragment.newInstance(portKnockingDBModel);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, portKnockingFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Replaces the content with the snippet editor; openNewSnippet and the new-item hotkey pass
     * null for this model.
     */
    private void openSnippetEditor(SnippetDBModel snippet) {
        SnippetEditFragment snippetEditFragment = SnippetEditFragment.newInstance(snippet);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, snippetEditFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The sort controller stores its choice under getSortPreferenceKey, and its callback
        // reloads the list when the choice changes.
        sortController = new SortMenuController(getActivity(), getSortPreferenceKey(),
                new SortChangeCallback(this));
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.grid_view_layout, container, false);

        ViewGroup emptyViewContainer = (ViewGroup) inflater.inflate(R.layout.swipable_recycler_fragment, (FrameLayout) view.findViewById(R.id.content_frame))
                .findViewById(R.id.empty_view_container);

        if (getEmptyLayoutRes() != 0
                && emptyViewContainer != null) {
            View layout = inflater.inflate(getEmptyLayoutRes(), emptyViewContainer);
            emptyViewHelper.setEmptyView(layout);
            emptyViewHelper.setSearchHintView((TextView) view.findViewById(R.id.search_hint));
            emptyViewHelper.update(false, null);
        }

        initRecyclerView(view);
        setupFloatingMenu();

        swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Only the recycler view may trigger the pull-to-refresh gesture.
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        swipeRefreshLayout.setOnRefreshListener(createRefreshListener());
        swipeHelper.attach(getActivity(), recyclerView);

        AppSettings.getInstance().getSyncInProgress().observe(this, new RefreshObserver(this));

        setSearchActive(searchMode);
        return view;
    }

    /**
     * A null value counts as not refreshing. Each time the value is false or null, the list is
     * reloaded, so finished syncs show their data.
     */
    final void setRefreshing(Boolean refreshing) {
        swipeRefreshLayout.setRefreshing(refreshing != null && refreshing);
        if (refreshing == null || !refreshing) {
            reloadItems();
        }
    }

    /**
     * An open floating menu switches the action bar to the blackout style; closing it restores the
     * normal style.
     */
    final void setBlackoutMode(boolean opened) {
        if (opened) {
            ThemeManager.setActionBarStyle(getActivity(), ThemeManager.ActionBarStyle.Blackout);
        } else {
            ThemeManager.resetActionBarStyle(getActivity());
        }
    }

    @Override
    public Loader<List<SnippetTargetsAdapter.ListItem>> onCreateLoader(int id, Bundle args) {
        return new ListItemLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw loader hands over an Object, which is cast to the row list the loader builds.
        onDataLoaded(loader, (List<SnippetTargetsAdapter.ListItem>) data);
    }

    /**
     * Replaces the unfiltered rows and, once the view exists, refilters them with the current
     * query. Re-running the filter keeps an active search applied to the fresh data.
     */
    public void onDataLoaded(Loader<List<SnippetTargetsAdapter.ListItem>> loader, List<SnippetTargetsAdapter.ListItem> data) {
        initialLoad = false;

        allItems.clear();
        allItems.addAll(data);

        if (adapter != null) {
            applySearchQuery(searchQuery);
        }

        if (getActivity() != null && !searchExpanded) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        allItems.clear();

        if (adapter != null) {
            applySearchQuery(searchQuery);
        }

        if (getActivity() != null && !searchExpanded) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);

            searchMenuItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                SearchMenuHelper helper = new SearchMenuHelper(getActivity(), searchMenuItem);
                helper.setup();
                helper.setOnActionExpandListener(createExpandListener());
                helper.setOnQueryTextListener(createSearchListener());
            }
            sortController.inflateMenu(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.search) != null) {
            menu.findItem(R.id.search).setVisible(displayedItems.size() > 0);
        }
    }

    /**
     * Expanding switches the toolbar to the search style and posts a SearchStateEvent(false).
     * Collapsing restores the style, clears the stored query and posts SearchStateEvent(true).
     */
    private MenuItem.OnActionExpandListener createExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ThemeManager.setActionBarStyle(getActivity(), ThemeManager.ActionBarStyle.Search);
                ToolbarTints.tintToolbarIcons(toolbar, getResources().getColor(R.color.secondary_text));
                EventBus.getInstance().post(new SearchStateEvent(false));
                searchExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ThemeManager.resetActionBarStyle(getActivity());
                ToolbarTints.tintToolbarIcons(toolbar, getResources().getColor(R.color.white));
                setSearchActive(false);
                searchExpanded = false;
                searchQuery = "";
                EventBus.getInstance().post(new SearchStateEvent(true));
                return true;
            }
        };
    }

    private SearchView.OnQueryTextListener createSearchListener() {
        return new SearchView.OnQueryTextListener() {
            // Both typing and submitting store the query and refilter immediately, so results
            // follow each keystroke.
            @Override
            public boolean onQueryTextChange(String s) {
                searchQuery = s;
                applySearchQuery(s);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchQuery = s;
                applySearchQuery(s);
                return true;
            }
        };
    }

    /**
     * Rebuilds displayedItems from allItems for the lowercased query. The empty state is shown
     * only when nothing matched after the first load, and the query is passed to it for the hint.
     * Callers check that the adapter is non-null first.
     */
    public void applySearchQuery(String query) {
        displayedItems.clear();
        filterItems(query.toLowerCase(Locale.getDefault()));
        emptyViewHelper.update(adapter.getItemCount() == 0 && !initialLoad, query);
        adapter.notifyDataSetChanged();
        EventBus.getInstance().post(new ToggleTerminalSearchEvent(false));
    }

    /**
     * An empty query copies every row, loader headers included. Otherwise the query is split on
     * whitespace, and header rows are rebuilt: each section gets one header, placed before its
     * first match. For example, with port knocks listed first, "web" matching one port knock and
     * two snippets yields the port knocking header, that entry, the shell header and both
     * snippets.
     */
    private void filterItems(String querySequence) {
        if (TextUtils.isEmpty(querySequence)) {
            displayedItems.addAll(allItems);
            return;
        }

        // A leading space gives an empty first word, which every title contains, so it does not
        // change the result.
        String[] query = querySequence.split("\\s+");

        boolean sectionTitleShellAdded = false;
        boolean sectionTitleKnockingAdded = false;

        for (SnippetTargetsAdapter.ListItem listItem : allItems) {
            if (matchesSnippet(listItem, query)) {
                if (shouldShowHeaders() && !sectionTitleShellAdded) {
                    displayedItems.add(new SnippetTargetsAdapter.ListItem(getString(R.string.shell_header)));
                    sectionTitleShellAdded = true;
                }
                displayedItems.add(listItem);
            } else if (matchesPortKnocking(listItem, query)) {
                if (shouldShowHeaders() && !sectionTitleKnockingAdded) {
                    displayedItems.add(new SnippetTargetsAdapter.ListItem(getString(R.string.port_knocking_header)));
                    sectionTitleKnockingAdded = true;
                }
                displayedItems.add(listItem);
            }
        }
    }

    protected boolean shouldShowHeaders() {
        return true;
    }

    // Every query word has to occur in the title
    protected boolean matchesSnippet(SnippetTargetsAdapter.ListItem listItem, String[] query) {
        if (listItem.getType() == 0) {
            for (String fieldValue : query) {
                if (listItem.snippetItem.getTitle() == null || !listItem.snippetItem.getTitle().toLowerCase(Locale.getDefault()).contains(fieldValue) || displayedItems.contains(listItem)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same word-by-word title test as matchesSnippet, applied to type 1 rows.
     */
    protected boolean matchesPortKnocking(SnippetTargetsAdapter.ListItem listItem, String[] query) {
        if (listItem.getType() == 1) {
            for (String fieldValue : query) {
                if (listItem.portKnockingItem.getTitle() == null || !listItem.portKnockingItem.getTitle().toLowerCase(Locale.getDefault())
                        .contains(fieldValue) || displayedItems.contains(listItem)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
        if (!isReloadSuppressed()) {
            reloadItems();
        }
    }

    @Override
    public void onPause() {
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onNewItemEvent(KeyShortcutHandler.PlainShortcutEvent event) {
        openSnippetEditor(null);
        EventBus.getInstance().post(new ShowToastEvent(getString(R.string.hotkey_new_snippet_toast)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_type) {
            sortController.showSortDialog(getActivity());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loader id 3 under this fragment's loader manager. It returns the existing loader if one was
     * already created, so calling it repeatedly is cheap.
     */
    private Loader initLoader() {
        return getLoaderManager().initLoader(3, null, this);
    }

    /**
     * forceLoad starts a fresh background build even when the loader already holds cached rows.
     */
    protected void reloadItems() {
        Loader loader = initLoader();
        loader.forceLoad();
    }

    @Override
    public void onDestroyView() {
        swipeHelper.detach();
        super.onDestroyView();
    }

    public int getContextMenuRes() {
        return R.menu.snippets_contextual_menu;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean prepareActionMode = actionModeController.createActionMode(getActivity(), mode, menu, getContextMenuRes());
        if (prepareActionMode) {
            floatingActionMenu.hideMenuButton(true);
        }
        return prepareActionMode;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Edit is offered only for exactly one selected row. The title is the count followed by
        // the selected string, for example "2" and that string for two rows.
        menu.findItem(R.id.edit).setVisible(adapter.getSelectedItemCount() == 1);
        mode.setTitle(Integer.toString(adapter.getSelectedItems().size()) + getString(R.string.selected));

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                deleteSelectedItems();
                break;

            case R.id.edit:
                editSelectedItem();
                break;

            default:
                return false;
        }
        mode.finish();
        return true;
    }

    /**
     * Acts only when exactly one position is selected. It forwards that row's local id to the
     * callback, with the callback method chosen by the row's type.
     */
    public void editSelectedItem() {
        List<Integer> positions = adapter.getSelectedItems();
        if (positions != null && positions.size() == 1) {
            SnippetTargetsAdapter.ListItem idSnippet = displayedItems.get(positions.get(0));

            if (idSnippet.getType() == 0) {
                callback.onSnippetSaved(idSnippet.snippetItem.getId());
            } else {
                callback.onSnippetDeleted(idSnippet.portKnockingItem.getId());
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeController.reset();
        ThemeManager.resetActionBarStyle(getActivity());
        floatingActionMenu.showMenuButton(true);
        if (adapter.getSelectedItemCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Selected positions index displayedItems, so this must run before the selection is cleared
     * and before a reload changes the rows. Each row's database model is looked up by local id and
     * passed to the matching API adapter's deleteItem. After all rows are handled, one sync and
     * one reload follow.
     */
    private void deleteSelectedItems() {
        List<Integer> selectedItems = adapter.getSelectedItems();
        if (selectedItems.isEmpty()) {
            return;
        }
        adapter.setSelectedId(0);

        final long[] ids = new long[selectedItems.size()];
        final long[] knockingIds = new long[selectedItems.size()];

        long id;
        long knocksID;
        for (int i = 0; i < selectedItems.size(); i++) {
            ids[i] = -1;
            knockingIds[i] = -1;
            int position = selectedItems.get(i);

            if (displayedItems.get(position).getType() == 0) {
                id = displayedItems.get(position).snippetItem.getId();
                SnippetDBModel snippetDBModel = AppComponent.getInstance().getSnippetDBAdapter().getItemByLocalId(id);

                AppComponent.getInstance().getSnippetApiAdapter().deleteItem(snippetDBModel);
            } else if (displayedItems.get(position).getType() == 1) {
                knocksID = displayedItems.get(position).portKnockingItem.getId();

                PortKnockingDBModel model = AppComponent.getInstance().getPortKnockingDBAdapter().getItemByLocalId(knocksID);

                AppComponent.getInstance().getPortKnockingApiAdapter().deleteItem(model);
            }
        }
        callback.sync();
        reloadItems();
    }

    protected boolean isReloadSuppressed() {
        return reloadSuppressed;
    }

    public void setReloadSuppressed(boolean reloadSuppressed) {
        this.reloadSuppressed = reloadSuppressed;
    }

    public SnippetItem getSnippetItem(int position) {
        return displayedItems.get(position).snippetItem;
    }

    protected String getSortPreferenceKey() {
        return "snippets_sort_type";
    }

    /**
     * Reads the stored sort name and falls back to the controller's default. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a SnippetSortType constant.
     */
    private static SnippetSortType getSortType() {
        String sortType = AppComponent.getInstance().getSharedPreferences()
                .getString("snippets_sort_type", SortMenuController.DEFAULT_SORT_TYPE.name());
        return SnippetSortType.valueOf(sortType);
    }

    final void refreshData() {
        reloadItems();
    }

    /**
     * Runs the button's action, then toggles the menu with animation.
     */
    final void handleMenuButtonClick(IdentityListFragment2.ClickAction menuAction, View v) {
        menuAction.onClick();
        if (floatingActionMenu != null) {
            floatingActionMenu.toggle(true);
        }
    }

    final void openNewSnippet() {
        openSnippetEditor(null);
    }

    final void openNewPortKnock() {
        openPortKnockingEditor(null);
    }

    /**
     * Builds the combined list off the main thread and caches the last result. A restart then
     * shows the cached rows at once while a fresh load runs.
     */
    public static class ListItemLoader extends AsyncTaskLoader {

        private List<SnippetTargetsAdapter.ListItem> items;
        private SnippetItemComparator2 byNameComparator = new SnippetItemComparator2();
        private SnippetItemComparator defaultComparator = new SnippetItemComparator();

        protected boolean shouldIncludeHeaders() {
            return true;
        }

        protected ListItemLoader(Context context) {
            super(context);
        }

        /**
         * Port knocking rows come first, then snippet rows. Each group brings its own header only
         * when it has at least one item.
         */
        public List<SnippetTargetsAdapter.ListItem> buildCombinedList() {
            List<SnippetTargetsAdapter.ListItem> items = new ArrayList<>();
            items.clear();

            List<SnippetTargetsAdapter.ListItem> portKnockList = loadPortKnockingItems();
            items.addAll(portKnockList);

            List<SnippetTargetsAdapter.ListItem> snippetList = loadSnippetItems();
            items.addAll(snippetList);

            return items;
        }

        /**
         * Only entries not marked deleted are loaded, in the order the database adapter returns
         * them.
         */
        protected List<SnippetTargetsAdapter.ListItem> loadPortKnockingItems() {
            List<SnippetTargetsAdapter.ListItem> listItems = new ArrayList<>();
            List<PortKnockingDBModel> portKnockingItems = AppComponent.getInstance().getPortKnockingDBAdapter()
                    .getItemListWhichNotDeleted();

            if (!portKnockingItems.isEmpty()) {
                if (shouldIncludeHeaders()) {
                    listItems.add(new SnippetTargetsAdapter.ListItem(getContext().getString(R.string.port_knocking_header)));
                }
                for (PortKnockingDBModel portKnockingDBModel : portKnockingItems) {
                    PortKnockingItem knockingItem = new PortKnockingItem(portKnockingDBModel);
                    listItems.add(new SnippetTargetsAdapter.ListItem(knockingItem));
                }
            }
            return listItems;
        }

        /**
         * Snippets are sorted on each load, by name when the stored sort type is ByName and with
         * the default comparator otherwise.
         */
        protected List<SnippetTargetsAdapter.ListItem> loadSnippetItems() {
            List<SnippetTargetsAdapter.ListItem> listItems = new ArrayList<>();
            List<SnippetItem> sorting = AppComponent.getInstance().getSnippetDBAdapter().getAllSnippetItems();

            if (!sorting.isEmpty()) {
                if (shouldIncludeHeaders()) {
                    listItems.add(new SnippetTargetsAdapter.ListItem(getContext().getString(R.string.shell_header)));
                }

                if (getSortType().equals(SnippetSortType.ByName)) {
                    Collections.sort(sorting, byNameComparator);
                } else {
                    Collections.sort(sorting, defaultComparator);
                }
                for (SnippetItem item : sorting) {
                    listItems.add(new SnippetTargetsAdapter.ListItem(item));
                }
            }
            return listItems;
        }

        /**
         * Results are dropped after a reset. Otherwise they are cached, and handed to the
         * callbacks only while the loader is started.
         */
        public void deliverItems(List<SnippetTargetsAdapter.ListItem> items) {
            if (isReset()) {
                // Results arriving after a reset are dropped
                return;
            }
            this.items = items;
            if (isStarted()) {
                super.deliverResult(items);
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverItems((List<SnippetTargetsAdapter.ListItem>) data);
        }

        @Override
        public Object loadInBackground() {
            return buildCombinedList();
        }

        @Override
        protected void onStartLoading() {
            if (items != null) {
                deliverItems(items);
            }
            if (takeContentChanged() || items == null) {
                forceLoad();
            }

        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            onStopLoading();
            if (items != null) {
                items = null;
            }
        }
    }

}
