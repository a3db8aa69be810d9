/*
 * Host list page for choosing where a snippet runs, built on BaseHostsFragment with an action mode
 * for multi-selection. Tapping a host starts the mode and toggles the row; tapping a group opens
 * it, or selects it if the mode already runs. On first resume the snippet's saved hosts are
 * preselected. The run button turns the selection into host ids for the listener, expanding groups
 * from the database. The last non-empty run's ids sit in a static list shared by every instance,
 * which the restore button reselects. setButtons must run before onCreateView, which takes the
 * restore button's parent as the run/restore ViewSwitcher.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.HostsGroupsAdapter;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SnippetHostsSelectionFragment extends BaseHostsFragment {
    /**
     * Static, so the ids outlive this fragment and are shared by all instances; only a run with at
     * least one id replaces them, and clearPreviousSelection empties them.
     */
    private static List<Long> restoredHostIds = new ArrayList<>();
    private SnippetExecutorFragment.OnTargetsSelectedListener listener;
    private SwitchCompat executionSwitch;
    private Button restoreButton;
    private ViewSwitcher switcher;
    private ActionModeListener callback;
    private SnippetItem snippet;
    private Button runButton;
    /**
     * True until the first onResume posts the saved-host preselection, so that happens once per
     * instance.
     */
    private boolean firstResume = true;
    /**
     * Set by a run click before the action mode is finished, so the onDestroyActionMode that
     * finish triggers leaves the panel and switcher alone.
     */
    private boolean runRequested = false;


    @Override
    protected List<Host> getHosts() {
        // Keeps only ssh or none hosts that have SSH properties with mosh off, removing the rest
        // in place from the list the base class returned; e.g. an ssh host with mosh on is
        // dropped.
        List<Host> hosts =  super.getHosts();
        Iterator<Host> iterator = hosts.iterator();
        while (iterator.hasNext()) {
            Host host = iterator.next();
            if (
                    (host.getType().equals(com.server.auditor.ssh.client.models.connections.ConnectionType.ssh)
                            || host.getType().equals(com.server.auditor.ssh.client.models.connections.ConnectionType.none))
                            && host.getSshProperties() != null
                            && !host.getSshProperties().isUseMosh())
                continue;
            iterator.remove();

        }
        return hosts;
    }

    @Override
    public void refreshList() {
        super.refreshList();
        if (getFloatingButton() != null)
            getFloatingButton().hideMenuButton(false);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The tab background is set to a TransitionDrawable resource, then cast and animated over
        // 200 ms; onDestroyActionMode reverses it over 100 ms.
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        ((TransitionDrawable)getActivity().findViewById(R.id.tabLayout).getBackground()).startTransition(200);
        callback.onActionModeStart();
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        ((TransitionDrawable)getActivity().findViewById(R.id.tabLayout).getBackground()).reverseTransition(100);
        // With nothing stored, the panel is hidden 200 ms later; with stored ids the buttons stay
        // and the switcher is flipped to the restore button if it isn't already showing.
        if (!runRequested) {
            View anchor = getView();
            if (anchor != null && restoredHostIds.size() == 0) { // hide only if run button isn't clicked
                anchor.postDelayed(new HidePanelRunnable(this), 200);
            } else {
                if (restoredHostIds.size() > 0 && switcher.getNextView() == restoreButton)
                    switcher.showNext();
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        int rightLeft = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int stdTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        int stdBottom = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(rightLeft, stdBottom, rightLeft, stdTop);
        adapter.setCompactMode(true);
        if (snippet != null) {
            // The switch starts from the snippet's close-after-run setting; without a snippet it
            // keeps its state.
            executionSwitch.setChecked(snippet.isCloseAfterRun());
        }
        switcher = (ViewSwitcher) restoreButton.getParent();
        // With stored ids the panel is shown on a later pass and the restore button gives their
        // count, e.g. 3 ids give "restore previous selection (3 hosts)" and 1 gives "(1 host)";
        // otherwise the run button is made the shown child.
        if (restoredHostIds.size() > 0) {
            recyclerView.post(new ShowPanelRunnable(this));
            String postfix = restoredHostIds.size() > 1 ? "s" : "";
            restoreButton.setText(String.format(Locale.getDefault(), "restore previous selection (%d host%s)", restoredHostIds.size(), postfix));
        } else {
            if (switcher.getNextView() == runButton)
                switcher.showNext();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            // Posted rather than called, so the preselection runs on a later main-thread pass
            // after this resume.
            recyclerView.post(new RestoreSelectionRunnable(this));
            firstResume = false;
        }
    }

    @Override
    public int getMenuRes() {
        return R.menu.grid_menu;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The title is the count followed by the selected string. The run button uses the
        // one-target format only for exactly one item, filled with the snippet's title and the
        // count, so snippet must be set by now.
        int itemsCount = adapter.getSelectedItems().size();
        String title = Integer.toString(itemsCount) + getString(R.string.selected);
        mode.setTitle(title);

        if (itemsCount == 1)
            runButton.setText(String.format(getString(R.string.run_snippet_on_target), snippet.getTitle(), itemsCount));
        else
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets), snippet.getTitle(), itemsCount));

        return true;
    }

    @Override
    public boolean onLongClick(int position, AnimationCallback callback) {
        onClick(position, callback);
        return true;
    }

    @Override
    public void onClick(int position, AnimationCallback callback) {
        // Type 1 is a group row and anything else a host row; a group row with no group object
        // opens with a null id.
        HostsGroupsAdapter.ListItem item = items.get(position);
        if (item.getType() == 1) {
            if (!actionModeHelper.isActionModeStarted()) {
                openGroup(item.group != null ? item.group.getIdInDatabase() : null);
            } else {
                toggleSelection(position, callback);
            }
        } else {
            if (!actionModeHelper.isActionModeStarted()){
                actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
            }
            toggleSelection(position, callback);
        }
    }


    /**
     * Shows the run button once anything is selected. It then ends the mode when the last row is
     * deselected, which runs onDestroyActionMode, or redraws its title otherwise.
     */
    private void toggleSelection(int position, AnimationCallback callback) {
        adapter.toggleSelection(position);
        showHostsPage();
        callback.animate(adapter.isSelected(position), adapter.getDelay());
        int size = adapter.getSelectedItemCount();
        if (size == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }

    private void runOnSelectedHosts(View view) {
        boolean shouldCloseAfterRun = executionSwitch != null && executionSwitch.isChecked();
        ArrayList<Integer> hostIds = new ArrayList<>();
        // Ids follow selection order: a host row adds its id, a group row adds its hosts' ids from
        // the database. E.g. host 5 plus a group holding 7 and 8 gives [5, 7, 8]; a host selected
        // alongside its own group appears twice.
        for (int pos: adapter.getSelectedItems()) {
            HostsGroupsAdapter.ListItem item = items.get(pos);
            if (item.getType() == 0)
                hostIds.add((int) item.host.getId());
            else {
                List<HostDBModel> groupChildren = AppComponent.getInstance().getHostsDBAdapter()
                        .getItemsListByGroupId(item.group.getIdInDatabase());
                for (HostDBModel model: groupChildren)
                    hostIds.add((int)model.getIdInDatabase());

            }
        }

        // An empty run keeps the previously stored ids instead of clearing them.
        if (hostIds.size() > 0) {
            restoredHostIds.clear();
            for (Integer id: hostIds) {
                restoredHostIds.add((long) id);
            }
        }

        // Set before finish so the onDestroyActionMode it triggers skips hiding the panel; the
        // listener then gets the ids even when the list is empty.
        runRequested = true;
        if (actionModeHelper.isActionModeStarted()) {
            actionModeHelper.getActionMode().finish();
        }
        listener.onHostsSelected(shouldCloseAfterRun, hostIds);
    }

    private void restoreSelection(View view) {
        // Stored ids not in the list are skipped, and the ids after them still restored.
        for(Long id: restoredHostIds) {
            for(int pos = 0; pos < items.size(); pos++) {
                HostsGroupsAdapter.ListItem item = items.get(pos);
                // id unboxes to long here, so this compares values, not Long references.
                if (item.getType() == 0
                        && item.host.getId() == id) {
                    adapter.toggleSelection(pos);
                }
            }
        }

        // The mode starts only if some row ended up selected; notifyDataSetChanged redraws the
        // rows toggled above.
        if (adapter.getSelectedItemCount() > 0 && !actionModeHelper.isActionModeStarted()) {
            adapter.notifyDataSetChanged();
            actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
        }
        ViewSwitcher switcher = (ViewSwitcher) view.getParent();
        switcher.showNext();
    }

    private void showHostsPage() {
        if (adapter.getSelectedItemCount() > 0) {
            if (switcher.getNextView() == runButton)
                switcher.showNext();
        }
    }

    private void loadSnippetHosts() {
        // Reads the snippet's host links with snippet_id equal to its id and status other than 2,
        // e.g. id 42 builds "snippet_id=42 and status!=2", then toggles each host row matching a
        // link's host id.
        List<SnippetHostDBModel> snippetHosts = AppComponent.getInstance().getSnippetHostDBAdapter().getItemList(
                String.format("%s=%s and %s!=%s", "snippet_id",
                        snippet.getId(), "status", 2)
        );

        for (SnippetHostDBModel model: snippetHosts) {
            for(int pos = 0; pos < items.size(); pos++) {
                HostsGroupsAdapter.ListItem item = items.get(pos);
                if (item.getType() == 0
                        && item.host.getId() == model.getHostId())
                    adapter.toggleSelection(pos);
            }
        }

        // Any returned link starts the mode and shows the run button, even when none matched a
        // listed host.
        if (snippetHosts.size() > 0) {
            if (!actionModeHelper.isActionModeStarted()) {
                actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
            }
            adapter.notifyDataSetChanged();
            if (switcher.getNextView() == runButton)
                switcher.showNext();
        }
    }

    public void clearPreviousSelection() {
        restoredHostIds.clear();
        actionModeHelper.finishActionMode();
    }

    public void setExecutionSwitch(SwitchCompat executionSwitch) {
        this.executionSwitch = executionSwitch;
    }

    public void setButtons(Button runButton, Button restoreButton) {
        this.runButton = runButton;
        this.restoreButton = restoreButton;
        // Fresh listeners are installed on each call, so calling again reclaims both buttons for
        // this fragment.
        this.runButton.setOnClickListener(new RunClickListener(this));
        this.restoreButton.setOnClickListener(new RestoreClickListener(this));
    }

    public void setListener(SnippetExecutorFragment.OnTargetsSelectedListener listener) {
        this.listener = listener;
    }

    public void setCallback(ActionModeListener callback) {
        this.callback = callback;
    }

    public void setSnippet(SnippetItem snippet) {
        this.snippet = snippet;
    }


    final void onRestoreClicked(View anchor) {
        restoreSelection(anchor);
    }
    final void onRunClicked(View anchor) {
        runOnSelectedHosts(anchor);
    }

    final void hideBottomPanel() {
        callback.onActionModeEnd();
    }

    final void showBottomPanel() {
        callback.onActionModeStart();
    }

    final void onFirstResume() {
        loadSnippetHosts();
    }
}
