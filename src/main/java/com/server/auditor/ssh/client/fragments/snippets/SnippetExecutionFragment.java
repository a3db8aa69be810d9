/*
 * Runs one port-knocking script against a set of hosts and shows each host's progress in a list,
 * with a summary line and buttons below it. newInstance stores the host ids and the knocking item.
 * onCreateView builds the recycler, the floating actions and the action panel. onViewCreated loads
 * hosts into the shared items list and starts a knock for each host through
 * ConnectionLauncher.setupPortForwarding. Each knock listener changes its HostItem's knocking and
 * success flags and refreshes the adapter. When a knock finishes, fails or is cancelled, an
 * UpdateProgressRunnable is posted; it recounts the items and, once all are done, shows Done and
 * retitles the action bar.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.ItemActionListener;
import com.server.auditor.ssh.client.fragments.hostlist.SpacingItemDecoration;
import com.server.auditor.ssh.client.knock.KnockProtocol;
import com.server.auditor.ssh.client.knock.Knocker;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;

import org.reactivestreams.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SnippetExecutionFragment extends Fragment implements SelectionActionListener, ItemActionListener {
    /**
     * The same list object is handed to the adapter in setupRecycler. reloadHosts clears and
     * refills it in place, so it must not be replaced by a new list.
     */
    private List<PortKnockingHostsAdapter.HostItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private PortKnockingHostsAdapter adapter;
    private RecyclerSwipeHelper swipeHelper = new RecyclerSwipeHelper();
    /**
     * hostIds and portKnockingItem are set only by newInstance and are dereferenced in
     * onCreateView and onViewCreated, so the fragment has to be created through that factory.
     */
    private List<Long> hostIds;
    private PortKnockingItem portKnockingItem;
    private TextView summaryStatus;
    private ViewSwitcher buttonsSwitcher;
    private View doneView;

    public static SnippetExecutionFragment newInstance(List<Long> hostIds, PortKnockingItem portKnockingItem) {
        SnippetExecutionFragment snippetExecutionFragment = new SnippetExecutionFragment();
        snippetExecutionFragment.hostIds = hostIds;
        snippetExecutionFragment.portKnockingItem = portKnockingItem;
        return snippetExecutionFragment;
    }

    /**
     * Builds the summary text. With count 5, completed 3 and errorCount 2 it gives "3 of 5
     * completed, 2 errors". With errorCount 1 it ends in "1 error", and with zero errors it adds
     * no suffix.
     */
    private void updateSummary(int count, int completed, int errorCount) {
        StringBuilder summary = new StringBuilder();
        summary.append(completed).append(" of ").append(count).append(" completed");
        if (errorCount > 0) {
            summary.append(", ").append(errorCount).append(" error");
            if (errorCount > 1) {
                summary.append("s");
            }
        }
        summaryStatus.setText(summary.toString());
    }

    private void setupActionPanel(LayoutInflater inflater, ViewGroup content) {
        // Because attachToRoot is true, inflate returns the content group itself, so the lookups
        // below search the whole bottom panel.
        View holder = inflater.inflate(R.layout.snippet_processing_action_panel, content,
                true);
        summaryStatus = (TextView) holder.findViewById(R.id.snippet_summary_status);
        buttonsSwitcher = (ViewSwitcher) holder.findViewById(R.id.buttons_switcher);
        Button cancelAllButton = (Button) holder.findViewById(R.id.cancel_snippet_execution);
        cancelAllButton.setText(R.string.port_knocking_cancel_all);
        cancelAllButton.setOnClickListener(new CancelAllClickListener(this));
        doneView = holder.findViewById(R.id.done_snippet_execution);
        doneView.setOnClickListener(new DoneClickListener(this));
    }

    void onDoneClick(View v) {
        goBack(v);
    }

    void onCancelAllClick(View v) {
        cancelAllExecutions(v);
    }

    /**
     * Only items that are still knocking are touched. Each is marked as not successful before its
     * subscription is cancelled, so updateProgress counts it as a completed error.
     */
    private void cancelAllExecutions(View v) {
        for (PortKnockingHostsAdapter.HostItem item : items) {
            if (item.isKnocking()) {
                item.setSuccess(false);
                item.setKnocking(false);
                item.getKnockProgress().cancel();
            }
        }
        adapter.notifyDataSetChanged();
        // Posting the refresh instead of calling updateProgress directly lets it run after the
        // adapter change has been queued.
        scheduleRefresh();
    }

    private void goBack(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * View.post runs updateProgress later on the view's UI thread, not inside the caller. Every
     * finishing path goes through here: completion, error, a single cancel and cancel-all.
     */
    private void scheduleRefresh() {
        recyclerView.post(new UpdateProgressRunnable(this));
    }

    private void setupRecycler(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        int innerIndent = getResources().getDimensionPixelSize(R.dimen.horizontal_space_grid);
        int outerIndent = getResources().getDimensionPixelSize(R.dimen.vertical_space_grid);
        recyclerView.addItemDecoration(new SpacingItemDecoration(innerIndent, outerIndent));
        adapter = new PortKnockingHostsAdapter(items, this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * An item counts as completed once it is not knocking, and as an error if it is completed
     * without success. Example: 4 items with 1 still knocking and 1 failed give "3 of 4 completed,
     * 1 error", and the buttons stay unchanged.
     */
    void updateProgress() {
        int completedCount = 0;
        int errorCount = 0;
        for (PortKnockingHostsAdapter.HostItem hostItem : items) {
            if (!hostItem.isKnocking()) {
                completedCount++;
                if (!hostItem.isSuccess()) {
                    errorCount++;
                }
            }
        }
        updateSummary(items.size(), completedCount, errorCount);
        // An empty items list also passes this test, because 0 equals 0.
        if (items.size() == completedCount) {
            // ViewSwitcher.showNext toggles between its children. Checking that the next view is
            // doneView keeps repeated refreshes from flipping back to the cancel button.
            if (buttonsSwitcher.getNextView().equals(doneView)) {
                buttonsSwitcher.showNext();
            }
            updateTitleCompleted();
        }
    }

    private void updateTitleCompleted() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            // The title is only replaced when the activity has an action bar. Otherwise it keeps
            // the "Running" text set in onCreateView.
            supportActionBar.setTitle(String.format(Locale.getDefault(), "'%s' completed", portKnockingItem.getTitle()));
        }
    }

    @Override

    public boolean onCheckClick(int position, AnimationCallback callback) {
        return false;
    }

    /**
     * A finished, successful item opens a connection to its host, and a finished, failed item
     * ignores the tap. A tap on an item that is still knocking cancels only that item, with the
     * same flag changes as cancel-all.
     */
    @Override
    public void onClick(int position, AnimationCallback callback) {
        final PortKnockingHostsAdapter.HostItem item = items.get(position);
        if (!item.isKnocking()) {
            if (item.isSuccess()) {
                ConnectionLauncher.connectDefault(getActivity(), item.host);
            }
        } else {
            item.setKnocking(false);
            item.setSuccess(false);
            item.getKnockProgress().cancel();
            adapter.notifyDataSetChanged();
            scheduleRefresh();
        }
    }

    @Override
    public boolean onLongClick(int position, AnimationCallback callback) {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.port_knocking_header;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is needed for onCreateOptionsMenu to be called. That method clears the menu, so the
        // screen shows no option items while it is open.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters. setupRecycler must run before swipeHelper.attach and before any
        // reloadHosts call, because both use recyclerView or adapter.
        View rootView = inflater.inflate(R.layout.grid_view_layout, container, false);
        FrameLayout contentFrame = (FrameLayout) rootView.findViewById(R.id.content_frame);
        // Passing contentFrame as the root attaches the layout, and inflate then returns
        // contentFrame. That is why the bottom panel is found through swipeContainer and the
        // recycler through rootView.
        View swipeContainer = inflater.inflate(R.layout.swipable_recycler_fragment_with_action_panel,
                contentFrame);
        setupRecycler(rootView);
        setupFloatingActions();
        setupActionPanel(inflater, (ViewGroup) swipeContainer.findViewById(R.id.terminals_container_bottom_panel));
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(String.format(Locale.getDefault(), "Running '%s'", portKnockingItem.getTitle()));
        }
        swipeHelper.attach(getActivity(), recyclerView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancels the subscriptions of knocks that are still running, so they stop driving adapter
        // updates once the views are torn down. Item flags are left as they are.
        swipeHelper.detach();
        for (PortKnockingHostsAdapter.HostItem item : items) {
            if (item.isKnocking()) {
                item.getKnockProgress().cancel();
            }
        }
        super.onDestroyView();
    }

    /**
     * Empties the activity's floating action menu and hides the activity's floating button without
     * animation. Each view is null-checked because the hosting activity may not contain it.
     */
    protected void setupFloatingActions() {
        FloatingActionMenu floatingActionMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if (floatingActionMenu != null) {
            floatingActionMenu.removeAllMenuButtons();
            floatingActionMenu.setIconAnimated(false);
        }
        FloatingActionButton floatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if (floatingActionButton != null) {
            floatingActionButton.setImageResource(R.drawable.fab_add);
            floatingActionButton.hide(false);
            floatingActionButton.setEnabled(true);
        }
    }

    /**
     * Rebuilds items from hostIds through the hosts database adapter. An id whose host lookup
     * returns null is skipped, so items can be shorter than hostIds, and a repeated id gives a
     * repeated row. The adapter must already exist, so this works only after onCreateView.
     */
    public void reloadHosts() {
        HostsDBAdapter hDBAdapter = AppComponent.getInstance().getHostsDBAdapter();
        items.clear();
        for (final Long hostId : hostIds) {
            final Host host = hDBAdapter.getApplicationModel(hostId);
            if (host != null) {
                PortKnockingHostsAdapter.HostItem knockItem;
                knockItem = new PortKnockingHostsAdapter.HostItem(host);

                items.add(knockItem);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadHosts();
        for (final PortKnockingHostsAdapter.HostItem item : items) {
            ConnectionLauncher.setupPortForwarding(item.host, portKnockingItem.getScript(),
                new Knocker.KnockListener() {
                    @Override
                    public void onCompleted() {
                        super.onCompleted();
                        item.setKnocking(false);
                        item.setSuccess(true);
                        adapter.notifyDataSetChanged();
                        scheduleRefresh();
                    }

                    @Override
                    public void onKnocked(KnockProtocol protocol, int knockIndex, int totalKnocks) {
                        super.onKnocked(protocol, knockIndex, totalKnocks);
                        item.setKnocking(true);
                        item.setKnockedCount(knockIndex);
                        item.setTotalCount(totalKnocks);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        item.setKnocking(false);
                        item.setSuccess(false);
                        adapter.notifyDataSetChanged();
                        scheduleRefresh();
                    }

                    @Override
                    public void onStart(Subscription s) {
                        super.onStart(s);
                        item.setKnocking(true);
                        item.setKnockProgress(s);
                        adapter.notifyDataSetChanged();
                    }
                }
            );
        }
        // Shows "0 of N completed" straight away. Done only appears after a later updateProgress
        // finds every item finished.
        updateSummary(items.size(), 0, 0);
    }
}
