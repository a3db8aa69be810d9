/*
 * Shows identities and SSH keys together in one RecyclerView, each group under its own header row,
 * with search, sorting, a multi-select action mode and a floating menu for adding identities and
 * keys. reloadData reads both groups from the database adapters into identities and sshKeys.
 * filterItems then narrows them by the current query, and sortAndLoad orders them by the stored
 * sort preference and rebuilds the flat items list that ItemAdapter displays. A click does one of
 * three things: with an item click listener set it hands the item back as a picker, during action
 * mode it toggles selection, and otherwise it opens an editor. Event bus delivery runs only
 * between onResume and onPause. Storage-permission prompts for export and import resume in
 * onRequestPermissionsResult, and exports read the key stored in selectedKey by
 * onActionItemClicked.
 */
package com.server.auditor.ssh.client.fragments.identities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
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

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.EmptyStateHelper;
import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;
import com.server.auditor.ssh.client.fragments.SearchStateEvent;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.history.ActionModeHelper;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hostlist.SpacingItemDecoration;
import com.server.auditor.ssh.client.fragments.picker.common.ItemPickerFragment;
import com.server.auditor.ssh.client.fragments.sshkeydelete.SshKeyDeleteDialog;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.keymanager.ImportKeyDialogHelper;
import com.server.auditor.ssh.client.keymanager.SshKeyGenActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.keymanager.SshKeyModel;
import com.server.auditor.ssh.client.keymanager.export.KeyExportActions;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.navigation.KeyShortcutHandler;
import com.server.auditor.ssh.client.navigation.ShowToastEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.PermissionHelper;
import com.server.auditor.ssh.client.utils.SearchMenuHelper;
import com.server.auditor.ssh.client.utils.ThemeManager;
import com.server.auditor.ssh.client.utils.ToolbarTints;
import com.server.auditor.ssh.client.utils.sort.SnippetSortType;
import com.server.auditor.ssh.client.utils.sort.SortMenuController;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own ActionMode callback for the selection bar, and as the ItemActionListener that
 * receives adapter clicks as positions into items.
 */
public class IdentityListFragment2 extends Fragment implements ActionMode.Callback, SelectionActionListener, ItemActionListener {

    //_______________________________Constants____________________________________
    private final int REQUEST_IMPORT_KEY = 12;
    /**
     * These request codes come back through onRequestPermissionsResult and onActivityResult, so
     * they must stay distinct from each other and from the 1105 used by openNewKeyActivity.
     */
    private final int REQUEST_EXPORT_FILE = 10;
    private final int REQUEST_EXPORT_VIA_EMAIL = 11;
    //_______________________________class variables_____________________________
    private Toolbar toolbar;
    /**
     * Set in onCreateOptionsMenu; stays null until the options menu has been built.
     */
    private MenuItemImpl searchMenuItem;
    /**
     * Attached to the recycler in onCreateView and detached in onDestroyView, so the two calls
     * stay paired with the view's lifetime.
     */
    private RecyclerSwipeHelper swipeHelper = new RecyclerSwipeHelper();
    /**
     * Supplied from outside through setSelectionHelper; while it is null, deleteSelected removes
     * no SSH keys.
     */
    private SshKeyDeleteDialog selectionHelper;
    /**
     * A non-null listener puts the screen in picker mode: clicks return the item, and check or
     * long clicks start no selection.
     */
    private ItemPickerFragment.OnItemClickListener<Object> itemClickListener;
    /**
     * Created in onCreate with reloadData as its callback, so a change of sort order rebuilds the
     * list.
     */
    private SortMenuController sortHelper;
    /**
     * onClick checks it for null, but editSelected and deleteSelected call it directly, so it must
     * be set before those can run.
     */
    private KeyCallback keyCallback;
    //_______________________________class views__________________________________
    protected FloatingActionMenu floatingActionMenu;
    protected RecyclerView recyclerView;
    /**
     * Built over the same list object as items, so rebuilding items in place only needs a
     * notifyDataSetChanged.
     */
    protected ItemAdapter adapter;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    //_______________________________data_________________________________________
    protected List<ItemAdapter.Item> items = new ArrayList<>();
    /**
     * Full, unfiltered database contents; the filters copy from these lists and never change them.
     */
    protected List<Identity> identities = new ArrayList<>();
    protected List<SshKeyModel> sshKeys = new ArrayList<>();
    /**
     * Database model of the first selected key, kept so an export can finish after the permission
     * prompt returns.
     */
    private SshKeyDBModel selectedKey;
    //_______________________________helpers______________________________________
    protected ActionModeHelper actionModeHelper = new ActionModeHelper();
    private EmptyStateHelper emptyViewHelper = new EmptyStateHelper();
    //_______________________________other vars___________________________________
    private String identityHeaderTitle;
    private String keyHeaderTitle;
    /**
     * Reapplied by every reloadData, so a reload keeps the current filter; reset to empty when the
     * search view collapses.
     */
    private String searchQuery = "";
    /**
     * While true, reloadData skips invalidating the options menu.
     */
    private boolean searchActive = false;

    /**
     * Both submit and each keystroke apply the query, so the list updates as the user types;
     * returning true marks the event as handled.
     */
    private SearchView.OnQueryTextListener createSearchListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearchQuery(newText);
                return true;
            }
        };
    }

    /**
     * Expanding switches the toolbar to search styling, hides the floating menu and posts
     * SearchStateEvent(false); collapsing undoes each step and posts true. Both return true so the
     * item is allowed to expand and collapse.
     */
    private MenuItem.OnActionExpandListener createActionExpandListener() {
        return new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                ThemeManager.setActionBarStyle(getActivity(), ThemeManager.ActionBarStyle.Search);
                ToolbarTints.tintToolbarIcons(toolbar, ContextCompat.getColor(getActivity(), R.color.secondary_text));
                hideFabMenu();
                searchActive = true;
                EventBus.getInstance().post(new SearchStateEvent(false));
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ThemeManager.resetActionBarStyle(getActivity());
                ToolbarTints.tintToolbarIcons(toolbar, ContextCompat.getColor(getActivity(), R.color.white));
                // Refreshes the empty state with no filter text, since the search is ending.
                emptyViewHelper.update(items.size() == 0, null);
                showFabMenu();
                // Clearing the query makes the next reloadData show every item again.
                searchQuery = "";
                searchActive = false;
                EventBus.getInstance().post(new SearchStateEvent(true));
                return true;
            }
        };
    }

    /**
     * The adapter is null until onCreateView has run, so the filter can rebuild items before there
     * is anything to notify.
     */
    private void applySearchQuery(String query) {
        searchQuery = query;
        filterItems(searchQuery);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lowercases the filter once with the default locale, matching the lowercasing of the fields
     * in the two filters. The filtered copies then go to sortAndLoad, and the empty view is
     * refreshed with the resulting item count.
     */
    private void filterItems(String filterString) {
        String lowerCaseFilter = filterString.toLowerCase(Locale.getDefault());
        final List<Identity> filteredIdentityItems = filterIdentities(lowerCaseFilter);
        final List<SshKeyModel> filteredKeyItems = filterKeys(lowerCaseFilter);
        sortAndLoad(filteredIdentityItems, filteredKeyItems);
        emptyViewHelper.update(items.size() == 0, filterString);
    }

    /**
     * Splits the filter on whitespace and keeps an identity when any part occurs in its lowercased
     * title or username. For example, "web root" keeps an identity titled "Webserver" and one
     * whose username is "root". The contains check keeps each identity once when several parts
     * match it. A filter that starts with whitespace yields an empty first part, which matches
     * every identity with a non-null title or username. The result is ordered by part first, and
     * sortAndLoad reorders it afterwards.
     */
    protected List<Identity> filterIdentities(String filterString) {
        List<Identity> filteredItems = new ArrayList<>(identities.size());
        if (filterString.isEmpty()) {
            filteredItems.addAll(identities);
        } else {
            String[] filterParts = filterString.split("\\s+");

            for (String filterPart : filterParts) {
                for (Identity identity : identities) {
                    String title = identity.getTitle();
                    String username = identity.getUsername();

                    boolean titleFiltered = title != null && title.toLowerCase(Locale.getDefault()).contains(filterPart);
                    boolean usernameFiltered = username != null && username.toLowerCase(Locale.getDefault()).contains(filterPart);

                    if (titleFiltered || usernameFiltered) {
                        if (!filteredItems.contains(identity)) {
                            filteredItems.add(identity);
                        }
                    }
                }
            }
        }
        return filteredItems;
    }

    /**
     * Works the same way as filterIdentities, but matches only the key label.
     */
    protected List<SshKeyModel> filterKeys(String filterString) {
        List<SshKeyModel> filteredItems = new ArrayList<>(sshKeys.size());
        if (filterString.isEmpty()) {
            filteredItems.addAll(sshKeys);
        } else {
            String[] filterParts = filterString.split("\\s+");

            for (String filterPart : filterParts) {
                for (SshKeyModel identity : sshKeys) {
                    String title = identity.getLabel();

                    boolean titleFiltered = title != null && title.toLowerCase(Locale.getDefault()).contains(filterPart);

                    if (titleFiltered) {
                        if (!filteredItems.contains(identity)) {
                            filteredItems.add(identity);
                        }
                    }
                }
            }
        }
        return filteredItems;
    }

    /**
     * The identities section is added before the keys section, so identities always appear above
     * keys.
     */
    protected void addItems(List<Identity> identities, List<SshKeyModel> sshKeys) {
        addIdentityItems(identities);
        addKeyItems(sshKeys);
    }

    /**
     * Loads the header titles before any item is built and hands the adapter the shared items
     * list.
     */
    private void initRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        int verticalSpaceHeight = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        int horizontalSpaceHeight = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        identityHeaderTitle = getString(R.string.identity_header_title);
        keyHeaderTitle = getString(R.string.shh_keys_header_title);
        recyclerView.addItemDecoration(new SpacingItemDecoration(horizontalSpaceHeight, verticalSpaceHeight));
        adapter = new ItemAdapter(items, this);
        recyclerView.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returning 0 makes onCreateView skip setting up the empty view.
     */
    protected int getEmptyLayoutRes() {
        return R.layout.keychain_empty_layout;
    }

    /**
     * The header is added only just before the first entry, so an empty list adds nothing. Two
     * identities add header, identity, identity; no identities add no rows at all.
     */
    protected void addIdentityItems(List<Identity> identities) {
        ItemAdapter.Item header = createIdentitiesHeader();
        for (Identity identity : identities) {
            if (header != null) {
                items.add(header);
                header = null;
            }
            items.add(new ItemAdapter.Item(identity));
        }
    }

    /**
     * Same lazy header as addIdentityItems: the keys header appears only when at least one key
     * follows it.
     */
    protected void addKeyItems(List<SshKeyModel> sshKeys) {
        ItemAdapter.Item header = createKeysHeader();
        for (SshKeyModel key : sshKeys) {
            if (header != null) {
                items.add(header);
                header = null;
            }
            items.add(new ItemAdapter.Item(key));
        }
    }

    /**
     * Header rows are items built from a title string; they are neither type 0 nor type 1, so the
     * click and selection code passes over them.
     */
    protected ItemAdapter.Item createIdentitiesHeader() {
        return new ItemAdapter.Item(identityHeaderTitle);
    }

    protected ItemAdapter.Item createKeysHeader() {
        return new ItemAdapter.Item(keyHeaderTitle);
    }

    /**
     * Inflated with attachToRoot false so that addFabButton alone decides whether the button joins
     * the menu.
     */
    protected void addNewIdentityButton() {
        FloatingActionButton addIdentityMenuButton = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.identities_new_identity_menu_button, floatingActionMenu, false);
        addFabButton(addIdentityMenuButton, new ClickAction() {
            @Override
            public void onClick() {
                openIdentityFragment();
            }
        });
    }

    protected void addPasteKeyButton() {
        FloatingActionButton pasteKeyMenuButton = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.identities_paste_key_menu_button, floatingActionMenu, false);
        addFabButton(pasteKeyMenuButton, new ClickAction() {
            @Override
            public void onClick() {
                openNewKeyActivity();
            }
        });
    }

    protected void addGenerateKeyButton() {
        FloatingActionButton addKeyMenuButton = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.identities_generate_key_menu_button, floatingActionMenu, false);
        addFabButton(addKeyMenuButton, new ClickAction() {
            @Override
            public void onClick() {
                openKeyGenerator();
            }
        });
    }

    protected void addImportKeyButton() {
        FloatingActionButton addKeyMenuButton = (FloatingActionButton) LayoutInflater.from(getActivity())
                .inflate(R.layout.identities_import_key_menu_button, floatingActionMenu, false);
        addFabButton(addKeyMenuButton, new ClickAction() {
            @Override
            public void onClick() {
                showKeyImportDialog();
            }
        });
    }

    /**
     * The wrapped listener runs the action and then toggles the menu with animation, which closes
     * the menu once a choice has been made. Without a menu, the button gets its listener but is
     * never added anywhere.
     */
    private void addFabButton(FloatingActionButton button, final ClickAction clickAction) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAction.onClick();
                if (floatingActionMenu != null) {
                    floatingActionMenu.toggle(true);
                }
            }
        });
        if (floatingActionMenu != null) {
            floatingActionMenu.addMenuButton(button);
        }
    }

    /**
     * Closes without animation, and only when the menu is open.
     */
    protected void closeFabMenu() {
        if (floatingActionMenu != null && floatingActionMenu.isOpened()) {
            floatingActionMenu.close(false);
        }
    }

    /**
     * Both the menu and the single floating button belong to the activity. Removing all existing
     * buttons first keeps repeated setups from stacking duplicates. The single button is hidden so
     * only the menu shows, and then the four buttons are added in a fixed order and the menu is
     * closed.
     */
    protected void setupFloatingMenu() {
        floatingActionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (floatingActionMenu != null) {
            floatingActionMenu.removeAllMenuButtons();
            floatingActionMenu.setIconAnimated(false);
            // Dims the action bar while the menu is open
            floatingActionMenu.setOnMenuToggleListener(this::setBlackout);
            floatingActionMenu.showMenuButton(false);
        }
        FloatingActionButton floatingActionButton =
                (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (floatingActionButton != null) {
            floatingActionButton.setImageResource(R.drawable.fab_add);
            floatingActionButton.hide(false);
            floatingActionButton.setEnabled(true);
        }
        addNewIdentityButton();
        addPasteKeyButton();
        addGenerateKeyButton();
        addImportKeyButton();
        closeFabMenu();
    }

    protected int getEmptyHintRes() {
        return R.string.empty_hint_ssh_keychain;
    }

    /**
     * Animated; floatingActionMenu must be non-null when this runs.
     */
    protected void hideFabMenu() {
        floatingActionMenu.hideMenuButton(true);
    }

    protected void showFabMenu() {
        floatingActionMenu.showMenuButton(true);
    }

    /**
     * Posted on the event bus; onUpdateIdentityEvent ends selection and reloads the list when it
     * receives one.
     */
    public static class IdentityUpdateEvent {
    }

    /**
     * Type 0 is an identity and type 1 is a key; header rows match neither type, so a click on a
     * header does nothing outside action mode.
     */
    @Override
    public void onClick(int adapterPosition, AnimationCallback callback) {
        if (itemClickListener != null) {
            // Picker mode: hand the chosen item back instead of opening it
            ItemAdapter.Item item = items.get(adapterPosition);
            if (item.getType() == 0) {
                itemClickListener.onItemClick(item.identity);
            }
            if (item.getType() == 1) {
                itemClickListener.onItemClick(item.sshKey);
            }
        } else if (actionModeHelper.isActionModeStarted()) {
            // The 300 ms duration is passed to the row's animation callback, so the checkmark
            // animation matches the adapter.
            adapter.setAnimationDuration(300L);
            adapter.toggleSelection(adapterPosition);
            callback.animate(adapter.isSelected(adapterPosition), adapter.getAnimationDuration());
            // Deselecting the last item ends action mode, and onDestroyActionMode then restores
            // the floating menu. Otherwise invalidating reruns onPrepareActionMode to update the
            // count and the menu.
            if (adapter.getSelectedItemCount() == 0) {
                actionModeHelper.getActionMode().finish();
            } else {
                actionModeHelper.getActionMode().invalidate();
            }
        } else {
            ItemAdapter.Item item = items.get(adapterPosition);
            // Key editing is also skipped while keyCallback is null, even though openKeyEditor
            // does not use it.
            if (keyCallback != null) {
                if (item.getType() == 0) {
                    keyCallback.editIdentity(item.identity.getId());
                } else if (item.getType() == 1) {
                    openKeyEditor(item.sshKey.getId());
                }
            }
        }
    }

    /**
     * A long click starts selection exactly as a check click does.
     */
    @Override
    public boolean onLongClick(int position, AnimationCallback callback) {
        return onCheckClick(position, callback);
    }

    /**
     * Acts only when exactly one item is selected; with zero or several it does nothing.
     */
    public void editSelected() {
        List<Integer> selectedItems = adapter.getSelectedItems();
        if (selectedItems != null && selectedItems.size() == 1) {
            ItemAdapter.Item item = items.get(selectedItems.get(0));

            if (item.getType() == 0) {
                keyCallback.editIdentity((int) item.identity.getId());
            } else if (item.getType() == 1) {
                openKeyEditor(item.sshKey.getId());
            }
        }
    }

    /**
     * Returns the id that FragmentTransaction.commit gives back.
     */
    final int openIdentityFragment() {
        return replaceWithIdentityFragment();
    }

    private int replaceWithIdentityFragment() {
        // Replacing the content frame and adding to the back stack lets Back return to this list.
        return getFragmentManager().beginTransaction().replace(R.id.content_frame, new IdentityCreateFragment()).addToBackStack(null).commit();
    }

    final static void triggerFullSync() {
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
    }

    /**
     * Sorts each selected position into one of two parallel arrays, using -1 for the unused slot.
     * For example, selecting positions [1, 4], where 1 is identity id 7 and 4 is a key, gives ids
     * {7, -1} and positions {-1, 4}. Keys are deleted first, while items still maps positions to
     * keys, then identities through keyCallback, and only then does reloadData rebuild items. The
     * -1 entries for key rows stay in the array passed to deleteIdentities.
     */
    public void deleteSelected() {
        List<Integer> selectedItems = adapter.getSelectedItems();
        if (!selectedItems.isEmpty()) {
            // A zero duration keeps the rows from animating while the list is rebuilt.
            adapter.setAnimationDuration(0L);
            long[] ids = new long[selectedItems.size()];
            long[] positions = new long[selectedItems.size()];
            for (int i = 0; i < selectedItems.size(); ++i) {
                ids[i] = -1;
                positions[i] = -1;
                int position = selectedItems.get(i);
                if (items.get(position).getType() == 0) {
                    ids[i] = items.get(position).identity.getId();
                } else if (items.get(position).getType() == 1) {
                    positions[i] = position;
                }
            }
            unselectItems(positions);
            keyCallback.deleteIdentities(ids);
            reloadData();
        }
    }

    /**
     * Each key position is deleted with the flag false, and -1 slots are skipped. The listener
     * call afterwards runs even when the selection held no keys.
     */
    private void unselectItems(long[] positions) {
        if (selectionHelper != null && positions != null) {
            for (long pos : positions) {
                if (pos != -1) {
                    selectionHelper.deleteSshKey(items.get((int) pos).sshKey, false);
                }
            }
            // The deletions above pass false, so the delete listener is told once here, for the
            // whole selection.
            selectionHelper.getListener().onKeyDeleted();
        }
    }

    public int getActionMenuRes() {
        return R.menu.identities_menu;
    }

    private SnippetSortType getSortType() {
        // The stored name goes through SnippetSortType.valueOf, which throws
        // IllegalArgumentException for a name that is not a constant; the default applies only
        // when the preference is missing.
        return SnippetSortType.valueOf(AppComponent.getInstance().getSharedPreferences().
                getString("identity_sort_type", SortMenuController.DEFAULT_SORT_TYPE.name()));
    }

    protected String getSortPreferenceKey() {
        return "identity_sort_type";
    }

    /**
     * Order matters here: both sources are reloaded, the current query is reapplied, the adapter
     * is notified, and then the options menu is invalidated so onPrepareOptionsMenu rechecks
     * whether items is empty. Invalidation is skipped while detached from an activity or while a
     * search is open.
     */
    public void reloadData() {
        loadIdentities();
        loadKeys();
        filterItems(searchQuery);
        if (adapter != null) adapter.notifyDataSetChanged();
        if (getActivity() != null && !searchActive) ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    /**
     * Replaces the contents rather than the list object, so the filters always read the current
     * list.
     */
    protected void loadIdentities() {
        identities.clear();
        identities.addAll(AppComponent.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter());
    }

    protected void loadKeys() {
        sshKeys.clear();
        sshKeys.addAll(AppComponent.getInstance().getSshKeyDBAdapter().getStorageKeysItemListView());
    }

    @Override
    public int getTitleResId() {
        return R.string.ssh_identities;
    }

    /**
     * Sorts the given lists in place; filterItems passes fresh copies, so identities and sshKeys
     * keep database order. A sort type with no case here leaves the lists in filter order. items
     * is cleared first, so the adapter's shared list holds only the rebuilt rows.
     */
    public void sortAndLoad(List<Identity> identities, List<SshKeyModel> sshKeys) {
        items.clear();
        switch (this.getSortType()) {
            case ByName:
                Collections.sort(identities, IdentityListFragment2::compareIdentitiesByTitle);
                Collections.sort(sshKeys, IdentityListFragment2::compareKeysByName);
                break;
            case ByDate:
                Collections.sort(identities, IdentityListFragment2::compareIdentitiesByIdDesc);
                Collections.sort(sshKeys, IdentityListFragment2::compareKeysByIdDesc);
                break;
        }
        addItems(identities, sshKeys);
    }

    /**
     * Orders by title ignoring case; a null item compares equal to anything.
     */
    final static int compareIdentitiesByTitle(Identity lhs, Identity rhs) {
        return lhs != null && rhs != null
                ? lhs.getTitle().compareToIgnoreCase(rhs.getTitle())
                : 0;
    }

    final static int compareKeysByName(SshKeyModel lhs, SshKeyModel rhs) {
        return lhs != null && rhs != null
                ? lhs.getLabel().compareToIgnoreCase(rhs.getLabel())
                : 0;
    }

    /**
     * Compares rhs to lhs so the highest local id comes first: ids 3, 9, 5 become 9, 5, 3.
     */
    final static int compareIdentitiesByIdDesc(Identity lhs, Identity rhs) {
        return lhs != null && rhs != null
                ? Long.valueOf(rhs.getId()).compareTo(lhs.getId())
                : 0;
    }

    /**
     * Same descending order as for identities, using the int key ids.
     */
    final static int compareKeysByIdDesc(SshKeyModel lhs, SshKeyModel rhs) {
        return lhs != null && rhs != null
                ? Integer.valueOf(rhs.getId()).compareTo(lhs.getId())
                : 0;
    }

    public void setItemClickListener(ItemPickerFragment.OnItemClickListener<Object> listener) {
        this.itemClickListener = listener;
    }

    /**
     * Adds every item of the given type to the selection and leaves existing selections alone; it
     * does nothing outside action mode. Closing the overflow menu and invalidating updates the
     * count shown in the title.
     */
    private void selectItemsOfType(int type) {
        if (actionModeHelper.isActionModeStarted()) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).getType() == type && !adapter.isSelected(i)) {
                    adapter.toggleSelection(i);
                }
            }
            adapter.notifyDataSetChanged();
            actionModeHelper.getActionMode().getMenu().close();
            actionModeHelper.getActionMode().invalidate();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The toolbar belongs to the activity; the search expand listener tints its icons.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        sortHelper = new SortMenuController(getActivity(), getSortPreferenceKey(), () -> reloadData());
    }

    /**
     * Inflates the swipeable recycler layout into the root's content frame, and sets up the empty
     * view only when both a layout and a container exist. The recycler must exist before
     * swipeHelper attaches to it. The sync-in-progress value is observed with this fragment as
     * lifecycle owner, and it drives the refresh spinner.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.grid_view_layout, container, false);
        View content = inflater.inflate(R.layout.swipable_recycler_fragment,
                (FrameLayout) root.findViewById(R.id.content_frame));
        ViewGroup emptyViewContainer = (ViewGroup) content.findViewById(R.id.empty_view_container);
        if (getEmptyLayoutRes() != 0 && emptyViewContainer != null) {
            View emptyView = inflater.inflate(getEmptyLayoutRes(), emptyViewContainer);
            emptyViewHelper.setEmptyView(emptyView);
            emptyViewHelper.setHintText(getEmptyHintRes());
            emptyViewHelper.setSearchHintView((TextView) root.findViewById(R.id.search_hint));
        }
        initRecyclerView(root);
        setupFloatingMenu();
        swipeRefreshLayout = (MultiSwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // Only the recycler is registered as a swipeable child for the pull gesture.
        swipeRefreshLayout.setSwipeableChildren(R.id.recycler_view);
        swipeRefreshLayout.setOnRefreshListener(getRefreshListener());
        swipeHelper.attach(getActivity(), recyclerView);
        AppSettings.getInstance().getSyncInProgress().observe(this, this::setRefreshing);
        return root;
    }

    /**
     * Pulling to refresh starts a full sync; the spinner stops when the observed sync-in-progress
     * value turns false.
     */
    protected SwipeRefreshLayout.OnRefreshListener getRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                triggerFullSync();
            }
        };
    }

    final void setRefreshing(Boolean isRefreshing) {
        // A null value counts as not refreshing.
        swipeRefreshLayout.setRefreshing(isRefreshing != null && isRefreshing);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Checked on every start, so a change to the sync setting takes effect when the screen
        // returns.
        if (swipeRefreshLayout != null) {
            if (!AppSettings.getInstance().isSyncEnabled()) {
                swipeRefreshLayout.setEnabled(false);
            } else {
                swipeRefreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * Returns false in picker mode to report the event as unhandled. The first check selects the
     * item and opens action mode; later checks go through onClick, which toggles selection.
     */
    @Override
    public boolean onCheckClick(int position, AnimationCallback callback) {
        if (itemClickListener != null) {
            return false;
        }
        adapter.setAnimationDuration(300L);
        if (!actionModeHelper.isActionModeStarted()) {
            adapter.toggleSelection(position);
            callback.animate(adapter.isSelected(position), adapter.getAnimationDuration());
            actionModeHelper.startActionMode((AppCompatActivity) this.getActivity(), this);
        } else {
            onClick(position, callback);
        }
        return true;
    }

    public void setKeyCallback(KeyCallback callback) {
        this.keyCallback = callback;
    }

    public void setSelectionHelper(SshKeyDeleteDialog helper) {
        this.selectionHelper = helper;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Builds the menu only while attached, since the search and sort helpers need the
        // activity.
        if (getActivity() != null) {
            inflater.inflate(R.menu.grid_menu, menu);
            searchMenuItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                SearchMenuHelper searchMenuHelper = new SearchMenuHelper(getActivity(), searchMenuItem);
                searchMenuHelper.setup();
                searchMenuHelper.setOnActionExpandListener(createActionExpandListener());
                searchMenuHelper.setOnQueryTextListener(createSearchListener());
            }
            sortHelper.inflateMenu(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hides search and sort when items is empty. Because items holds the filtered list, a search
     * with no matches would hide the search item here, and reloadData skips invalidation while a
     * search is open.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean itemsVisible = items.size() > 0;
        if (menu.findItem(R.id.search) != null) {
            menu.findItem(R.id.search).setVisible(itemsVisible);
        }
        if (menu.findItem(R.id.sort_type) != null) {
            menu.findItem(R.id.sort_type).setVisible(itemsVisible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort_type) {
            sortHelper.showSortDialog(getActivity());
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The floating menu is hidden only when the action mode was actually created.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        boolean ok = actionModeHelper.createActionMode(getActivity(), mode, menu, getActionMenuRes());
        if (ok) {
            this.hideFabMenu();
        }
        return ok;
    }

    /**
     * Edit and export are shown only for a single valid selection, and export only when that item
     * is a key. Clear is shown only while something is selected, and the two select-all entries
     * are always shown.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<Integer> selectedItems = adapter.getSelectedItems();
        mode.setTitle(Integer.toString(selectedItems.size()) + " selected");

        menu.setGroupVisible(R.id.menu_group_individual, true);

        menu.findItem(R.id.export_to_host).setVisible(true);
        menu.findItem(R.id.export_to_file).setVisible(true);
        menu.findItem(R.id.export_via_email).setVisible(true);

        if (selectedItems.size() == 1) {
            if (selectedItems.get(0) >= 0 && selectedItems.get(0) < adapter.getItemCount()) {
                final boolean isKey = items.get(selectedItems.get(0)).getType() == 1;
                menu.findItem(R.id.edit).setVisible(true);
                menu.findItem(R.id.export_to_host).setVisible(isKey);
                menu.findItem(R.id.export_to_file).setVisible(isKey);
                menu.findItem(R.id.export_via_email).setVisible(isKey);
            }
        } else {
            menu.findItem(R.id.edit).setVisible(false);
            menu.findItem(R.id.export_to_host).setVisible(false);
            menu.findItem(R.id.export_to_file).setVisible(false);
            menu.findItem(R.id.export_via_email).setVisible(false);
        }
        if (selectedItems.size() > 0) {
            menu.findItem(R.id.clear_selections).setVisible(true);
        } else {
            menu.findItem(R.id.clear_selections).setVisible(false);
        }

        menu.findItem(R.id.select_identities).setVisible(true);
        menu.findItem(R.id.select_ssh_keys).setVisible(true);

        return true;
    }

    /**
     * Reads the first selected item up front and, when it is a key, loads its database model into
     * selectedKey for the export cases. Selection actions return without finishing the mode. Edit,
     * delete and export fall through to finish it, and an export that needed a permission prompt
     * resumes later from selectedKey.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        SshKeyModel model = null;
        List<Integer> selectedItems = adapter.getSelectedItems();

        if (items.get(selectedItems.get(0)).getType() == 1) {
            model = items.get(selectedItems.get(0)).sshKey;
            selectedKey = AppComponent.getInstance().getSshKeyDBAdapter().getItemByLocalId(model.getId());
        }

        switch (item.getItemId()) {
            case R.id.edit:
                editSelected();
                break;
            case R.id.delete:
                deleteSelected();
                break;
            case R.id.clear_selections:
                // Finishing runs onDestroyActionMode, which clears the selection.
                actionModeHelper.getActionMode().finish();
                return true;
            case R.id.select_identities:
                selectItemsOfType(0);
                return true;
            case R.id.select_ssh_keys:
                selectItemsOfType(1);
                return true;
            case R.id.export_to_host:
                if (model != null) {
                    KeyExportActions.exportToHost(getActivity(), selectedKey, model.getId());
                }
                break;
            case R.id.export_to_file:
                // Without storage permission this only requests it; onRequestPermissionsResult
                // performs the export if the permission is granted.
                if (!PermissionHelper.hasStoragePermission(getActivity())) {
                    PermissionHelper.requestStoragePermission(this, REQUEST_EXPORT_FILE);
                } else {
                    KeyExportActions.exportToFile(getActivity(), selectedKey);
                }
                break;
            case R.id.export_via_email:
                if (!PermissionHelper.hasStoragePermission(getActivity())) {
                    PermissionHelper.requestStoragePermission(this, REQUEST_EXPORT_VIA_EMAIL);
                } else {
                    KeyExportActions.exportViaEmail(getActivity(), selectedKey);
                }
                break;
            default:
                return false;
        }
        // Ends selection after edit, delete or export.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the selection only when something is still selected, which avoids a needless
        // redraw.
        actionModeHelper.reset();
        ThemeManager.resetActionBarStyle(getActivity());
        showFabMenu();
        if (adapter.getSelectedItemCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    final void showKeyImportDialog() {
        ImportKeyDialogHelper helper = new ImportKeyDialogHelper(getActivity(), this);
        // The dialog's smart search option goes through startKeyImport, which checks storage
        // permission first.
        helper.setSmartSearchListener(this::startKeyImport);
        helper.showImportDialog();
    }

    final void startKeyImport() {
        // With permission the search starts at once; otherwise it resumes from
        // onRequestPermissionsResult under REQUEST_IMPORT_KEY.
        if (PermissionHelper.hasStoragePermission(getActivity())) {
            ImportKeyDialogHelper.startKeySearch(IdentityListFragment2.this);
        } else {
            PermissionHelper.requestStoragePermission(IdentityListFragment2.this, REQUEST_IMPORT_KEY);
        }
    }

    final void openKeyGenerator() {
        Intent intent = new Intent(getActivity(), SshKeyGenActivity.class);
        startActivity(intent);
    }

    final void openNewKeyActivity() {
        Intent intent = new Intent(getActivity(), SshKeyManagerChangeActivity.class);
        // The action string distinguishes this use of SshKeyManagerChangeActivity from its "edit"
        // and "import" uses elsewhere in this fragment.
        intent.setAction("new");
        startActivityForResult(intent, 1105);
    }

    /**
     * Loads the key's database model by local id and passes both the model and the id as extras.
     */
    private void openKeyEditor(int id) {
        SshKeyDBModel model = AppComponent.getInstance().getSshKeyDBAdapter().getItemByLocalId(id);

        Intent intent = new Intent(getActivity(), SshKeyManagerChangeActivity.class);
        intent.setAction("edit");
        intent.putExtra("ssh_key_extra", model);
        intent.putExtra("idOfKeyOfDataBase", id);

        startActivity(intent);
    }

    /**
     * Received only while registered between onResume and onPause; it opens the identity creation
     * screen and posts a toast.
     */
    @Subscribe
    public void onNewItemEvent(KeyShortcutHandler.PlainShortcutEvent event) {
        replaceWithIdentityFragment();
        EventBus.getInstance().post(new ShowToastEvent(getString(R.string.hotkey_new_identity_toast)));
    }

    @Subscribe
    public void onUpdateIdentityEvent(IdentityUpdateEvent event) {
        // Ends any selection first, because reloadData rebuilds items and the selected positions
        // would no longer point at the same rows.
        actionModeHelper.finishActionMode();
        reloadData();
    }

    @Override
    public void onPause() {
        // Unregistering on pause means events posted while paused are missed; the reload in
        // onResume picks up their changes.
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before registering, so the list is current before bus events start arriving.
        reloadData();
        EventBus.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        swipeHelper.detach();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled, and only the import request. The returned intent is
        // redirected to SshKeyManagerChangeActivity with action "import", so its extras pass along
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMPORT_KEY:
                    data.setClass(getActivity(), SshKeyManagerChangeActivity.class);
                    data.setAction("import");
                    startActivity(data);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_EXPORT_FILE:
                    // The key is not kept when the screen was made again while the system asked.
                    if (selectedKey != null)
                        KeyExportActions.exportToFile(getActivity(), selectedKey);
                    break;
                case REQUEST_EXPORT_VIA_EMAIL:
                    if (selectedKey != null)
                        KeyExportActions.exportViaEmail(getActivity(), selectedKey);
                    break;
                case REQUEST_IMPORT_KEY:
                    // Continues the key search that startKeyImport could not start without
                    // permission.
                    ImportKeyDialogHelper.startKeySearch(IdentityListFragment2.this);
                    break;
            }
        }
    }

    /**
     * Called by the floating menu's toggle listener: true when it opens, false when it closes.
     */
    final void setBlackout(boolean value) {
        if (value) {
            ThemeManager.setActionBarStyle(getActivity(), ThemeManager.ActionBarStyle.Blackout);
        } else {
            ThemeManager.resetActionBarStyle(getActivity());
        }
    }

    /**
     * A single action for a floating menu button; addFabButton wraps it so the menu closes
     * afterwards.
     */
    public interface ClickAction {
        void onClick();
    }
}
