/*
 * Shows quick-connect suggestions and hosts in a RecyclerView. A SuggestionsLoader supplies them,
 * and each result is merged into a shared SuggestionList that the SuggestionsAdapter reads
 * directly. When local discovery is enabled, each load adds a utilities row; tapping it reloads
 * and then runs a DNS-SD search through LanHostFinder, which appends found services to the same
 * list. Clicks go from the adapter through createItemListener to the OnSuggestionActionListener,
 * and local host rows are first gated on location permission kept in PermissionsViewModel.
 * onCreateView must run before loading, filtering or discovery, since those touch the views and
 * adapter it creates.
 */
package com.server.auditor.ssh.client.fragments.suggestions;

import android.arch.lifecycle.ViewModelProviders;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostlist.SpacingItemDecoration;
import com.server.auditor.ssh.client.fragments.suggestions.adapter.SuggestionsAdapter;
import com.server.auditor.ssh.client.fragments.discovery.LanHostFinder;
import com.server.auditor.ssh.client.fragments.discovery.LoggingDiscoveryListener;
import com.server.auditor.ssh.client.fragments.hostlist2.ListItem;
import com.server.auditor.ssh.client.fragments.hostlist2.SuggestionItems;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.navigation.PermissionsViewModel;
import com.server.auditor.ssh.client.ssh.terminal.pages.TerminalPage;
import com.server.auditor.ssh.client.utils.PermissionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Also serves as a terminal page whose only active hook is onTerminalBack, which reloads
 * suggestions while a search is flagged.
 */
public class SuggestionsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks,
        TerminalPage {

    /**
     * Receives the item picked by a tap or long press, after the fragment has dropped the
     * discovery action and utilities rows.
     */
    public interface OnSuggestionActionListener {
        void onSuggestionSelected(@NonNull ListItem listItem);
        void onSuggestionLongSelected(@NonNull ListItem listItem);
    }

    /**
     * Last query accepted by filterSuggestions, reapplied whenever discovery appends a service so
     * new rows obey the current search.
     */
    private String searchQuery = "";
    private OnSuggestionActionListener listener;
    /**
     * Recreated on every load by addLocalHostsItem. It stays null when discovery is off or the API
     * level is below Jelly Bean, and then startBonjourDiscovery returns at once.
     */
    @Nullable
    private LanHostFinder bonjourDiscovery;
    private MultiSwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private SuggestionsAdapter adapter;
    /**
     * Null means the SuggestionList default is left alone. The value is applied only in
     * setupAdapter, so setShowOnlyLocal must be called before onCreateView to have any effect.
     */
    private Boolean showOnlyLocal;
    private RecyclerSwipeHelper suggestionsLoader = new RecyclerSwipeHelper();
    /**
     * Shared with the adapter, which reads rows from it on each bind, so every change here has to
     * be followed by notifyDataSetChanged.
     */
    private SuggestionList suggestionList = new SuggestionList();
    private View emptyView;
    private TextView emptyTitle;
    private PermissionsViewModel permissionsViewModel;
    /**
     * Set from outside through setSearching. While it is true, onResume skips the reload and
     * onTerminalBack performs it; restartSearch clears it.
     */
    private boolean searching = false;

    /**
     * Expects adapter to exist already, since it is attached to the RecyclerView here.
     */
    private void bindViews(View root) {
        recyclerView = (RecyclerView) root.findViewById(R.id.suggestion_recycler_view);
        recyclerView.setAdapter(adapter);
        int horizontalSpacing = getResources().getDimensionPixelSize(
                R.dimen.horizontal_space_grid);
        int verticalSpacing = getResources().getDimensionPixelSize(
                R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new SpacingItemDecoration(
                horizontalSpacing, verticalSpacing));

        // Only the title of the shared empty layout is used, so its hint and image are hidden
        // once, up front.
        root.findViewById(R.id.grid_empty_hint).setVisibility(View.GONE);
        root.findViewById(R.id.grid_empty_image).setVisibility(View.GONE);
        emptyView = root.findViewById(R.id.grid_empty_view);
        emptyTitle = (TextView) root.findViewById(R.id.grid_empty_title);
    }

    /**
     * Appends the discovery row to options and replaces the finder, stopping any previous one
     * first.
     */
    private void addLocalHostsItem(Collection<ListItem> options) {
        AppSettings appSettings = AppSettings.getInstance();
        if (!appSettings.isLocalDiscoveryEnabled()) {
            return;
        }

        // Discovery needs Jelly Bean or above; on older devices neither the row nor a finder is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // This action string is the marker that handleItemClick, startBonjourDiscovery and the
            // adapter compare against to recognise the discovery row.
            String value = "Start Bonjour (DNS-SD) search";
            ListItem listItem = SuggestionItems.create(
                    getString(R.string.discover_local_hosts),
                    R.drawable.ic_circled_wifi_tethering,
                    R.string.utilities,
                    value);
            options.add(listItem);

            if (bonjourDiscovery != null) {
                bonjourDiscovery.stop();
            }
            bonjourDiscovery = new LanHostFinder(getActivity());
        }
    }

    /**
     * Works on copies, so appending the discovery row never changes the lists held by the loader
     * result.
     */
    private void updateSuggestions(List<ListItem> suggestions, List<ListItem> hosts) {
        List<ListItem> suggestionItems = new ArrayList<>();
        suggestionItems.addAll(suggestions);
        List<ListItem> inputHostItems = new ArrayList<>();
        inputHostItems.addAll(hosts);
        addLocalHostsItem(inputHostItems);
        suggestionList.update(suggestionItems, inputHostItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true when the caller should forward the item to the listener. The discovery row
     * returns false because its tap is consumed here.
     */
    private boolean handleItemClick(ListItem suggestion) {
        boolean result = true;
        String value = suggestion.getAction();
        if ("Start Bonjour (DNS-SD) search".equals(value)) {
            // While the refresh indicator is on, a second tap only shows a toast instead of
            // starting another load.
            if (!swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
                startLoading();
            } else {
                Toast.makeText(getActivity(), R.string.discovering_in_process_toast,
                        Toast.LENGTH_SHORT).show();
            }
            result = false;
        }

        return result;
    }

    private void bindRefreshLayout(View root) {
        swipeRefresh = (MultiSwipeRefreshLayout) root.findViewById(
                R.id.swipe_refresh_layout_list_view);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);

        boolean value = AppSettings.getInstance().isLocalDiscoveryEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        swipeRefresh.setEnabled(value);
        swipeRefresh.setEnabled(false);
    }

    private void startLoading() {
       // initLoader reuses an existing loader with this id if there is one, and if that loader
       // already holds data, LoaderManager delivers it again through onLoadFinished.
       getLoaderManager().initLoader(33, null, this);
    }

    @Override
    public Loader<SuggestionsLoader.LoadResult> onCreateLoader(int id, Bundle args) {
        return new SuggestionsLoader(getActivity());
    }

    private void setupAdapter() {
        adapter = new SuggestionsAdapter(suggestionList, createItemListener());
        if (showOnlyLocal != null) {
            suggestionList.setShowOnlyLocal(showOnlyLocal);
        }
    }

    /**
     * Order matters: the adapter must exist before bindViews attaches it, and the RecyclerView
     * must exist before suggestionsLoader.attach receives it. The view model is scoped to the
     * activity, so a pending permission item is shared at activity level.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        permissionsViewModel = ViewModelProviders.of(getActivity())
                .get(PermissionsViewModel.class);

        View root = inflater.inflate(R.layout.suggestions_layout, container, false);
        setupAdapter();
        bindRefreshLayout(root);
        bindViews(root);
        suggestionsLoader.attach(getActivity(), recyclerView);
        return root;
    }

    /**
     * Releases the helper attached in onCreateView before the view hierarchy is torn down.
     */
    @Override
    public void onDestroyView() {
        suggestionsLoader.detach();
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (SuggestionsLoader.LoadResult) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Called for each loader result. The list size is read before the update, so discovery starts
     * only when the list already held items from an earlier load. For example, a first result
     * arriving while the list is empty only refreshes the adapter; a later result with 5 items
     * already shown starts discovery.
     */
    public void handleLoadResult(Loader<SuggestionsLoader.LoadResult> loader,
                                 SuggestionsLoader.LoadResult data) {
        emptyView.setVisibility(View.GONE);
        // getActivity is null once the fragment is detached, and the initial progress view belongs
        // to the activity layout and may be absent.
        if (getActivity() != null) {
            View progressView = getActivity().findViewById(R.id.quick_connect_initial_progress_view);
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
        }
        int itemCount = suggestionList.size();
        updateSuggestions(data.getSuggestions(), data.getHosts());
        if (AppSettings.getInstance().isLocalDiscoveryEnabled()
                && itemCount > 0) {
            startBonjourDiscovery();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Discovery is stopped whenever the fragment leaves the foreground; a later load starts it
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        swipeRefresh.setRefreshing(false);
        if (bonjourDiscovery != null) {
            bonjourDiscovery.stop();
        }
    }

    /**
     * The pending item is forwarded whatever grantResults hold, and then cleared so the same item
     * is not delivered twice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ListItem pendingItem = permissionsViewModel.getPendingItem();
        if (pendingItem != null) {
            listener.onSuggestionSelected(pendingItem);
        }
        permissionsViewModel.clearPendingItem();
    }

    @Override
    public void onResume() {
        super.onResume();
        emptyTitle.setText(R.string.progressdialog_loading);
        // While searching, the reload is left to onTerminalBack.
        if (!isSearching()) {
            restartSearch();
        }
    }

    public void setListener(OnSuggestionActionListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until the fragment is visible, so a query sent earlier is not stored in
     * searchQuery either.
     */
    public void filterSuggestions(String query) {
        if (!isVisible()) {
            return;
        }

        // A non-empty query switches the list to local-only mode and the empty text to the search
        // message. An empty query leaves both unchanged.
        if (!TextUtils.isEmpty(query)) {
            emptyTitle.setText(R.string.empty_text_search);
            suggestionList.setShowOnlyLocal(true);
        }

        searchQuery = query;
        suggestionList.filter(query);
        adapter.notifyDataSetChanged();
        // The empty view follows the filtered count; for example, a query matching nothing shows
        // the search message.
        if (suggestionList.getItems().size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    public boolean isSearching() {
        return searching;
    }

    @Override
    public int getTerminalMode() {
        return 0;
    }

    @Override
    public boolean shouldInterceptKey(int keyCode) {
        return false;
    }

    @Override
    public void onTerminalReset() {

    }

    @Override
    public void onTerminalBack() {
        if (isSearching()) {
            restartSearch();
        }
    }

    /**
     * Requests the load first and clears the flag afterwards.
     */
    protected void restartSearch() {
        startLoading();
        setSearching(false);
    }

    public void setShowOnlyLocal(boolean value) {
        showOnlyLocal = value;
    }

    @NonNull
    private SuggestionsAdapter.OnItemActionListener createItemListener() {
        return new SuggestionsAdapter.OnItemActionListener() {
            @Override
            public void onItemClicked(ListItem suggestion) {
                // The listener check comes first, so without a listener even the discovery tap is
                // ignored, because handleItemClick never runs.
                if (listener != null && handleItemClick(suggestion)) {
                    if (suggestion.getConnection() != null) {
                        // Only local host types need location permission. Other connections, and
                        // items without a connection, go straight to the listener.
                        if (suggestion.getConnection().getHostType() == HostType.local) {
                            if (!PermissionHelper.hasLocationPermission(getActivity())) {
                                // The item is parked in the view model and delivered from
                                // onRequestPermissionsResult once the system dialog returns.
                                permissionsViewModel.setPendingItem(suggestion);
                                requestPermissions();
                            } else {
                                listener.onSuggestionSelected(suggestion);
                            }
                        } else {
                            listener.onSuggestionSelected(suggestion);
                        }
                    } else {
                        listener.onSuggestionSelected(suggestion);
                    }
                }
            }

            @Override
            public boolean onItemLongClicked(ListItem suggestion) {
                if (listener != null) {
                    // Rows in the utilities section, such as the discovery row, swallow the long
                    // press without reaching the listener. The press counts as handled whenever a
                    // listener is set.
                    if (suggestion.getTitleResId() != R.string.utilities) {
                        listener.onSuggestionLongSelected(suggestion);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    /**
     * Runs after a load when discovery is on. It renames the discovery row so the adapter disables
     * it, restarts the finder, and appends each found service to the shared list.
     */
    private void startBonjourDiscovery() {
        if (bonjourDiscovery == null) {
            return;
        }

        // Only the first matching non-header row is renamed. Its new title is what ItemViewHolder
        // compares against to grey the row out.
        for (int i = 0; i < suggestionList.getItems().size(); i++) {
            ListItem listItem = suggestionList.getItems().get(i);

            if (!listItem.isHeader() && "Start Bonjour (DNS-SD) search".equals(listItem.getAction())) {
                listItem.setTitle(getString(R.string.discovering_local_hosts));
                adapter.notifyDataSetChanged();
                break;
            }
        }

        // Any run still active on this finder is stopped before a new one starts.
        bonjourDiscovery.stop();
        bonjourDiscovery.findLanHosts(new LoggingDiscoveryListener() {
            // Adds the service under the local hosts section and reapplies searchQuery, so a
            // service that does not match the current filter stays hidden.
            private void addService(NsdServiceInfo nsdServiceInfo) {
                ListItem local = SuggestionItems.create(nsdServiceInfo,
                        R.string.local_hosts);
                suggestionList.add(local);
                suggestionList.filter(searchQuery);
                adapter.notifyDataSetChanged();
            }

            // Clears the refresh indicator and restores the row title, which makes the row
            // tappable again. The activity check is needed because getString requires an attached
            // fragment.
            final void onDiscoveryFinished() {
                swipeRefresh.setRefreshing(false);

                if (getActivity() != null) {
                    for (int i = 0; i < suggestionList.getItems().size(); i++) {
                        ListItem listItem = suggestionList.getItems().get(i);

                        if (!listItem.isHeader() && "Start Bonjour (DNS-SD) search".equals(listItem.getAction())) {
                            listItem.setTitle(getString(R.string.discover_local_hosts));
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            final void handleServiceFound(NsdServiceInfo serviceInfo) {
                addService(serviceInfo);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                super.onDiscoveryStopped(serviceType);
                // Both discovery callbacks are posted through a view, so the list, adapter and
                // refresh indicator are only touched on the UI thread.
                swipeRefresh.post(() -> onDiscoveryFinished());
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                emptyTitle.post(() -> handleServiceFound(serviceInfo));
            }
        });
    }

    /**
     * The request code comes back in onRequestPermissionsResult, which does not read it and checks
     * only the pending item.
     */
    private void requestPermissions() {
        PermissionHelper.requestLocationPermission(this, 10);
    }

}
