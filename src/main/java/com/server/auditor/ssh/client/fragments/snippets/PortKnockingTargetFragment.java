/*
 * Lets the user pick one or more non-local hosts as targets for a port knocking item and starts
 * execution on them. Tapping a host starts the action mode and toggles its selection; group rows
 * open the group unless the action mode is running. Action mode start and end are reported to the
 * snippet container, which shows or hides the run button, and onPrepareActionMode keeps the button
 * label in step with the selection count. On the first resume, the item's saved host is
 * preselected and the list scrolls to it once. Run collects the selected host ids and replaces the
 * content frame with SnippetExecutionFragment.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.fragments.hostlist.HostsGroupsAdapter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PortKnockingTargetFragment extends BaseHostsFragment {

    private ActionModeListener snippetContainer;
    private PortKnockingItem knockingItem;
    private Button runButton;
    /**
     * Guards preselectHost so it runs only on the first onResume of this instance.
     */
    private boolean initialized = false;

    /**
     * Toggles one row and plays its animation; an empty selection closes the action mode,
     * otherwise invalidate makes onPrepareActionMode refresh the title and button text.
     */
    private void applySelection(int position, AnimationCallback animationCallback) {
        adapter.toggleSelection(position);
        animationCallback.animate(adapter.isSelected(position), adapter.getDelay());
        if (adapter.getSelectedItemCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    private void onRunClicked(View view) {
        // The selection is read before resetPicker finishes the action mode.
        List<Integer> selected = adapter.getSelectedItems();
        resetPicker();
        List<Long> ids = new ArrayList<>();
        // Rows without a host are skipped, and nothing runs if no host ids remain.
        for (Integer position : selected) {
            Host host = items.get(position).host;
            if (host != null)
                ids.add(host.getId());
        }
        if (ids.size() > 0) {
            SnippetExecutionFragment fragment = SnippetExecutionFragment.newInstance(ids, knockingItem);
            // Pops the top back stack entry, then adds the execution screen to content_frame as a
            // new back stack entry.
            getActivity().getSupportFragmentManager().popBackStack();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        }
    }

    private void preselectHost() {
        // The saved host is looked up by local id and matched to list rows by address string; only
        // the first matching host row (type 0) is selected.
        if (knockingItem.getHostId() != null) {
            HostDBModel item = AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(knockingItem.getHostId());
            Host host = null;
            if (item != null) {
                host = new Host(item.getAddress());
            }
            if (host != null) {
                for (int i = 0; i < items.size(); i++) {
                    HostsGroupsAdapter.ListItem listItem = items.get(i);
                    if (listItem.getType() == 0) {
                        if (listItem.host.getHost().equals(host.getHost())) {
                            adapter.toggleSelection(i);
                            break;
                        }
                    }
                }
                // Starting the action mode here shows the run bar; the scroll listener then brings
                // the preselected row into view on the next scroll event.
                if (!actionModeHelper.isActionModeStarted() && adapter.getSelectedItemCount() == 1) {
                    actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
                    swipeHelper.setGridLayoutListener(new TargetScrollListener(this));
                }
            }
        }
    }

    private void scrollToSelected() {
        // Scrolls to the first selected position, then removes the listener so this happens only
        // once.
        GridLayoutManager layoutManager = swipeHelper.getGridLayoutManager();
        if (adapter.getSelectedItemCount() > 0) {
            layoutManager.scrollToPosition(adapter.getSelectedItems().get(0));
        }
        swipeHelper.setGridLayoutListener(null);
    }

    public void resetPicker() {
        actionModeHelper.finishActionMode();
    }

    final void onScrolled(GridLayoutManager layoutManager) {
        scrollToSelected();
    }

    public void setRunButton(Button runButton) {
        this.runButton = runButton;
        this.runButton.setOnClickListener(new RunClickListener2(this));
    }

    public void setSnippetContainer(ActionModeListener snippetContainer) {
        this.snippetContainer = snippetContainer;
    }

    public void setKnockingItem(PortKnockingItem knockingItem) {
        this.knockingItem = knockingItem;
    }

    final void onRunClick(View v) {
        onRunClicked(v);
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_target;
    }

    @Override
    protected List<Host> getHosts() {
        List<Host> hosts = super.getHosts();
        Iterator<Host> hostIterator = hosts.iterator();
        while (hostIterator.hasNext()) {
            Host host = hostIterator.next();
            // Local connections are removed through the iterator, which avoids a
            // ConcurrentModificationException while looping.
            if (host.getType().equals(com.server.auditor.ssh.client.models.connections.ConnectionType.local)) {
                hostIterator.remove();
            }
        }
        return hosts;
    }

    @Override
    public void refreshList() {
        super.refreshList();
        if (getRefreshLayout() != null) {
            getRefreshLayout().setRefreshing(false);
        }
    }

    @Override
    public int getMenuRes() {
        return R.menu.grid_menu;
    }

    @Override
    public void onClick(int position, AnimationCallback animationCallback) {
        HostsGroupsAdapter.ListItem item = items.get(position);
        // Type 1 rows carry a group: outside the action mode they open it, passing null when the
        // group is missing; inside it, they are selected like hosts.
        if (item.getType() == 1) {
            if (!actionModeHelper.isActionModeStarted()) {
                openGroup(item.group != null ? item.group.getIdInDatabase() : null);
            } else {
                applySelection(position, animationCallback);
            }
        } else {
            // Any other row starts the action mode if needed, so the first tap on a host both
            // opens the run bar and selects the host.
            if (!actionModeHelper.isActionModeStarted())
                actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
            applySelection(position, animationCallback);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Tells the container to show the run bar before the base class builds the menu.
        snippetContainer.onActionModeStart();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Top and bottom padding both use the top dimension.
        int side = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int bottom = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int top = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(side, top, side, bottom);
        // Picker rows (no session state), since this screen only picks targets.
        adapter.setCompactMode(true);
        return v;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        // Hides the run bar after the base class has finished its cleanup.
        snippetContainer.onActionModeEnd();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Example: with two hosts selected, the title is "2" followed by the selected string, and
        // the button uses the plural run_snippet_on_targets text with the item title and 2.
        int selectedCount = adapter.getSelectedItems().size();
        mode.setTitle(Integer.toString(selectedCount) + getString(R.string.selected));
        if (selectedCount == 1) {
            runButton.setText(String.format(getString(R.string.run_snippet_on_target), knockingItem.getTitle(), selectedCount));
        } else {
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets), knockingItem.getTitle(), selectedCount));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            preselectHost();
            initialized = true;
        }
    }
}
