/*
 * Runs one snippet across several terminal sessions and tracks them until they finish. With
 * running_hosts, onViewCreated loads each host, attaches a copy of the snippet as its startup
 * script and connects silently, and HostConnectedCallback then feeds each new id into
 * connectionIds. With active_connections, the script text is typed straight into sessions that are
 * already open. When add_extension is set, onResume starts a 500 ms StatusPollRunnable chain. Each
 * tick moves finished ids into completedIds, refreshes the "x of y completed" line and calls
 * finishIfDone, which switches to the done button, retitles the action bar and plays sounds;
 * cancelling closes unfinished sessions and then takes the same finish path.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.fragments.SearchStateEvent;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.session.service.SessionServiceInfo;
import com.server.auditor.ssh.client.ssh.ConnectionCallback;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SnippetRunFragment extends TerminalsFragment {
    /**
     * Last sound started by playRingtone, kept so that a new sound first stops one that is still
     * playing.
     */
    private Ringtone ringtone;

    private SnippetItem snippetItem;
    /**
     * Pending StatusPollRunnable, or null when no tick is scheduled; onPollTick reposts this same
     * instance, so it must stay non-null while polling continues.
     */
    private Runnable pollRunnable;
    private Handler handler = new Handler();
    /**
     * Session ids reported by HostConnectedCallback; completedIds only ever gains ids from this
     * list, each at most once, because updateCompletion skips ids it already holds.
     */
    private List<Integer> connectionIds = new ArrayList<>();
    private List<Integer> completedIds = new ArrayList<>();
    /**
     * Rows shown by the list through getActiveConnections, filled by addConnection or
     * loadActiveConnections depending on the mode.
     */
    private List<ActiveConnection> activeConnections = new ArrayList<>();
    /**
     * Host ids requested for the run; their count is the total in the summary line, and the list
     * is empty in the active-connections mode.
     */
    private ArrayList<Integer> runningHostIds;
    private TextView summaryView;
    private ViewSwitcher buttonsSwitcher;
    private View doneButton;
    private long startTime;
    /**
     * Set only by cancelAllRuns; switches finishIfDone's title to "cancelled" and suppresses the
     * success sound.
     */
    private boolean cancelled;

    /**
     * Builds the mode that pastes the snippet into the already open sessions listed in activeIds;
     * no add_extension flag is stored, so no polling and no close buttons.
     */
    public static SnippetRunFragment newInstance(SnippetItem snippetItem,
            ArrayList<Integer> activeIds) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("active_connections", activeIds);
        args.putParcelable("snippet_item", snippetItem);
        SnippetRunFragment fragment = new SnippetRunFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the mode that opens a new silent connection per host id; isTerminal is stored as
     * add_extension, which enables the exit-status marker, row close buttons, the summary line and
     * polling.
     */
    public static SnippetRunFragment newInstanceWithExtension(SnippetItem snippetItem,
            boolean isTerminal, ArrayList<Integer> hostIds) {
        Bundle args = new Bundle();
        args.putIntegerArrayList("running_hosts", hostIds);
        args.putParcelable("snippet_item", snippetItem);
        args.putBoolean("add_extension", isTerminal);
        SnippetRunFragment fragment = new SnippetRunFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the title to Running 'name' and shows a close icon as the up indicator; a null bar is
     * ignored.
     */
    @SuppressWarnings("ConstantConditions")
    static final void setRunningTitle(ActionBar actionBar, String scriptTitle) {
        if (actionBar != null) {
            actionBar.setTitle(String.format(Locale.getDefault(),
                    "Running '%s'", scriptTitle));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.close_white);
        }
    }

    /**
     * Inflates the bottom panel straight into container (attach is true) and wires the cancel and
     * done buttons; resetButtons later flips the switcher to the done button.
     */
    private void setupActionPanel(LayoutInflater inflater, ViewGroup container) {
        View actionPanel = inflater.inflate(R.layout.snippet_processing_action_panel, container,
                true);
        summaryView = (TextView)actionPanel.findViewById(R.id.snippet_summary_status);
        buttonsSwitcher = (ViewSwitcher)actionPanel.findViewById(R.id.buttons_switcher);
        View cancelButton = actionPanel.findViewById(R.id.cancel_snippet_execution);
        cancelButton.setOnClickListener(new CancelButtonListener(this));
        doneButton = actionPanel.findViewById(R.id.done_snippet_execution);
        doneButton.setOnClickListener(new DoneButtonListener(this));
    }

    private void runSnippetOnHost(Host host, ConnectionCallback onConnected) {
        // The marker below is appended to a separate SnippetItem built from snippetItem rather
        // than to the field itself.
        SnippetItem runScript = new SnippetItem(snippetItem);
        // The marker follows ";" so it runs whether the script succeeds or fails, and the shell's
        // $? then holds the exit code of the script's last command.
        if (getArguments() != null && getArguments().getBoolean("add_extension", false)) {
            // Append an escape sequence that reports the script's exit status
            runScript.setScript(runScript.getScript() + " ; echo -en \"\\033]SEC;$?\\a\"");
        }
        // These settings go onto the host before connecting; a detached fragment still sets them
        // but returns without connecting.
        host.getSafeSshProperties().setStartupSnippet(runScript);
        host.getSafeSshProperties().setNeedShowTerminal(false);
        if (getActivity() == null) {
            return;
        }
        ConnectionLauncher.connectSilently(getActivity(), host, onConnected);
    }

    private void playRingtone(String resource) {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        // Builds an android.resource URI from the package name and a raw path such as
        // "/raw/error", so getActivity() must be non-null here; if RingtoneManager returns null,
        // no sound plays.
        Uri uri = Uri.parse("android.resource://" + getActivity().getPackageName() + resource);
        ringtone = RingtoneManager.getRingtone(getActivity(), uri);
        if (ringtone != null) {
            ringtone.play();
        }
    }

    private void runOnHosts(List<Integer> hostIds) {
        // The start time is taken before any connection opens, so isLongRunning measures the whole
        // run.
        startTime = Calendar.getInstance().getTimeInMillis();
        playRingtone("/raw/trigger_snippet_run");

        for (Integer hostId : hostIds) {
            Host host = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(hostId);
            // Hosts missing from the database are skipped, yet they still count in runningHostIds
            // and so in the summary's total.
            if (host != null) {
                runSnippetOnHost(host, new HostConnectedCallback(this));
            }
        }
    }

    /**
     * Decides whether the run is over and, if so, wraps it up. The error sound plays whenever
     * showError is true, even when the run is not over. Returns true so that callers drop
     * pollRunnable.
     */
    private boolean finishIfDone(boolean showError) {
        boolean areWeDone = false;
        if (showError) {
            playRingtone("/raw/error");
        }

        // Done when hidden or when every reported id has completed; before any connection is
        // reported both sizes are 0, so the check already counts as done.
        if (!isVisible() || completedIds.size() >= connectionIds.size()) {
            areWeDone = true;
            resetButtons();

            if (getArguments().containsKey("snippet_item")) {
                snippetItem = getArguments().getParcelable("snippet_item");

                if (snippetItem != null) {
                    String title = snippetItem.getTitle();
                    if (TextUtils.isEmpty(title)) {
                        title = snippetItem.getScript();
                    }

                    ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
                    if (null != actionBar) {
                        String fmt = cancelled ? "'%s' cancelled" : "'%s' completed";
                        actionBar.setTitle(String.format(Locale.getDefault(), fmt, title));
                    }
                }

                // Success is announced only for an error-free, uncancelled run that lasted 15 s or
                // more.
                if (!showError && !cancelled && isLongRunning()) {
                    playRingtone("/raw/success");
                }
            }
        }

        return areWeDone;
    }

    /**
     * Closes every session that has not completed, marks the run cancelled, and lets
     * updateCompletion record the closed ids before finishIfDone(true) plays the error sound. The
     * cancelled title set at the end does not depend on finishIfDone's result.
     */
    private void cancelAllRuns(@SuppressWarnings("unused") DialogInterface dialog,
                               @SuppressWarnings("unused") int button) {
        for (Integer id : connectionIds) {
            if (!completedIds.contains(id)) {
                TerminalSession session = SessionManager.getInstance().getSession(id);
                if (session != null) {
                    SessionManager.getInstance().closeSession(id, true);
                }
            }
        }
        // Must be set before finishIfDone so that its title reads "cancelled" and no success sound
        // plays.
        cancelled = true;
        updateCompletion();
        if (finishIfDone(true)) {
            pollRunnable = null;
        }

        if (snippetItem != null) {
            String title = snippetItem.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = snippetItem.getScript();
            }
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (null != actionBar) {
                actionBar.setTitle(String.format(Locale.getDefault(), "'%s' cancelled", title));
            }
        }
    }

    private void closeScreen(@SuppressWarnings("UnusedParameters") View view) {
        if (getActivity() == null) {
            return;
        }
        getActivity().finish();
    }

    /**
     * OK goes through CancelConfirmListener to cancelAllRuns; Cancel just dismisses the dialog.
     */
    private void showCancelDialog(@SuppressWarnings("UnusedParameters") View view) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.snippets_processing_cancel_sessions_title);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View confirm = inflater.inflate(R.layout.snippets_cancel_all_sessions_request, null);
        builder.setView(confirm);
        builder.setPositiveButton(android.R.string.ok, new CancelConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, null).setCancelable(true);
        builder.show();
    }

    /**
     * For each given id that still has an active connection, adds its row and types the script
     * into the session. These ids never enter connectionIds, so nothing is polled in this mode.
     */
    private void loadActiveConnections() {

        if (getArguments() != null && getArguments().containsKey("active_connections")) {
            // Needs snippetItem, which onCreateView reads from the arguments before onViewCreated
            // calls this; a newline is sent only when the snippet is marked to execute.
            String terminator = snippetItem.isExecute() ? "\n" : "";

            ArrayList<Integer> connections;
            connections = getArguments().getIntegerArrayList("active_connections");
            if (connections != null) {
                for (Integer id : connections) {
                    ActiveConnection connection = SessionManager.getInstance()
                            .getActiveConnection(id);
                    if (connection != null) {
                        activeConnections.add(connection);
                        TerminalSession session = SessionManager.getInstance().getSession(id);
                        if (session != null) {
                            session.sendText(snippetItem.getScript() + terminator);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites the summary as completed count of requested count, then appends failures, counted
     * among completed ids whose service info reports a non-zero exit status. For example, 3 done
     * out of 5 with 2 failures reads "3 of 5 completed, 2 errors"; a single failure uses "error".
     */
    private void refreshUpdates() {
        int errorCount = 0;
        for (Integer id: connectionIds) {
            SessionManager manager = SessionManager.getInstance();
            SessionServiceInfo info = manager.getServiceInfo(id);
            if (completedIds.contains(id) && info != null && info.getExitStatus() != 0) {
                errorCount++;
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(completedIds.size()).append(" of ").append(runningHostIds.size())
               .append(" completed");
        if (errorCount > 0) {
            builder.append(", ").append(errorCount).append(" error");
            if (errorCount > 1) {
                builder.append("s");
            }
        }
        summaryView.setText(builder.toString());
    }

    /**
     * Checks each pending id. A live session with an emulator and info whose exit status is not -1
     * completes and is closed, failing if the status is non-zero. An id whose session or emulator
     * is gone but whose info remains completes as a failure, and one with no info stays pending.
     * Returns false if any id completed with a failure during this pass.
     */
    private boolean updateCompletion() {
        boolean allSuccess = true;
        for (Integer id: connectionIds) {
            if (!completedIds.contains(id)) {
                SessionServiceInfo info = SessionManager.getInstance().getServiceInfo(id);
                TerminalSession s = SessionManager.getInstance().getSession(id);
                if (s != null && s.getEmulator() != null && info != null) {
                    int exitStatus = info.getExitStatus();
                    // -1 is treated as still running, so the id stays pending for the next tick.
                    if (exitStatus != -1) {
                        completedIds.add(id);
                        SessionManager.getInstance().closeSession(id, true);
                        refreshList();
                        if (exitStatus != 0) {
                            allSuccess = false;
                        }
                    }
                } else if (info != null) {
                    completedIds.add(id);
                    refreshList();
                    allSuccess = false;
                }
            }
            // The summary refreshes once per id inside the loop, so with no ids it is not
            // refreshed at all.
            refreshUpdates();
        }

        return allSuccess;
    }

    private void stopUpdates() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    /**
     * Cancels any pending tick first so that repeated onResume calls cannot leave two poll chains;
     * the first tick runs 500 ms later.
     */
    private void startPolling() {
        stopUpdates();
        pollRunnable = new StatusPollRunnable(this);
        handler.postDelayed(pollRunnable, 500);
    }

    private boolean isLongRunning() {
        // 15000 ms threshold: a run finishing 20 s after startTime counts as long, one finishing
        // after 10 s does not.
        return Calendar.getInstance().getTimeInMillis() - startTime >= 15000;
    }

    // Switches the action panel over to the done button
    private void resetButtons() {
        // Flips only while the done button is the next child, so repeated calls never switch back
        // to the cancel button.
        if (buttonsSwitcher != null && buttonsSwitcher.getNextView().equals(doneButton)) {
            buttonsSwitcher.showNext();
        }
    }

    @Override
    protected TerminalsAdapter createAdapter() {
        return super.createAdapter();
    }

    /**
     * Row selection is disabled on this screen: returning false leaves the base behaviour unused.
     */
    @Override
    public boolean onCheckClick(@SuppressWarnings("UnusedParameters") int position,
                               @SuppressWarnings("UnusedParameters") AnimationCallback callback) {
        return false;
    }

    @Override
    public boolean onLongClick(@SuppressWarnings("UnusedParameters") int position,
                                   @SuppressWarnings("UnusedParameters") AnimationCallback callback) {
        return false;
    }

    /**
     * Checks completion right after the base close, so closing the last pending row can finish the
     * run before the next tick.
     */
    @Override
    public void onCloseClicked(int position) {
        super.onCloseClicked(position);
        if (finishIfDone(!updateCompletion())) {
            pollRunnable = null;
        }
    }

    @Override
    public void onClick(int position, @SuppressWarnings("UnusedParameters") AnimationCallback callback) {
        // Opens a row's terminal only while its run has not completed and its session still
        // exists.
        int id = (int)items.get(position).connection.getId();
        if (!completedIds.contains(id)) {
            if (SessionManager.getInstance().getSession(id) != null) {
                ConnectionLauncher.startTerminal(getContext(), id);
            }
        }
    }

    /**
     * Hides the quick-connect bar, pads the list, and shows per-row close buttons only when
     * add_extension is set. The bottom padding reuses the top padding dimension.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        EventBus.getInstance().post(new SearchStateEvent(false));
        View v = super.onCreateView(inflater, container, savedInstanceState);

        assert v != null;
        View lay = v.findViewById(R.id.quick_connect_cli_layout);
        lay.setVisibility(View.GONE);

        int paddingHorizontal = (int)getResources().
                getDimension(R.dimen.recycler_padding_right_left);
        int paddingBottom = (int)getResources().
                getDimension(R.dimen.recycler_padding_top);
        int paddingTop = (int)getResources().
                getDimension(R.dimen.recycler_padding_top);

        boolean terminal = (getArguments() != null
                && getArguments().getBoolean("add_extension", false));

        recyclerView.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom);

        adapter.setShowClose(terminal);

        // The action panel is built only when a snippet was passed; otherwise buttonsSwitcher and
        // summaryView stay null, which resetButtons and cancelOrClose check for.
        if (getArguments().containsKey("snippet_item")) {
            snippetItem = getArguments().getParcelable("snippet_item");
            setupActionPanel(inflater, (ViewGroup)v.findViewById(R.id.terminals_container_bottom_panel));
            if (!terminal) {
                summaryView.setVisibility(View.GONE);
            }
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item the base class leaves unhandled goes to cancelOrClose, and the method always
        // reports the item as handled.
        if (!super.onOptionsItemSelected(item)) {
            cancelOrClose();
        }
        return true;
    }

    /**
     * While the done button is still waiting in the switcher, the run is in progress and the user
     * must confirm cancelling; once the done button is shown, the screen closes directly. Calls
     * are ignored while the fragment is not visible.
     */
    public void cancelOrClose() {
        if (!isVisible()) {
            return;
        }
        if (buttonsSwitcher != null && buttonsSwitcher.getNextView().equals(doneButton)) {
            showCancelDialog(null);
        } else {
            closeScreen(null);
        }
    }

    @Override
    public void onPause() {
        // Stops the poll chain while paused; onResume starts a new one when add_extension is set.
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the close-all-connections action on this screen.
        MenuItem item = menu.findItem(R.id.close_all_connections);
        if (item != null) {
            item.setVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean terminal = (getArguments() != null
                && getArguments().getBoolean("add_extension", false));
        if (terminal) {
            startPolling();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is posted through recyclerView, so it is applied on a later pass of the main
        // thread's queue rather than during this call.
        if (snippetItem != null) {
            String title = snippetItem.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = snippetItem.getScript();
            }

            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            recyclerView.post(new ActionBarTitleRunnable(actionBar, title));
        }
        // Without running_hosts, the host list stays empty and the snippet is pasted into the
        // given active connections.
        if (getArguments() != null && getArguments().containsKey("running_hosts")) {
            runningHostIds = getArguments().getIntegerArrayList("running_hosts");
            runOnHosts(runningHostIds);
        } else {
            runningHostIds = new ArrayList<>();
            loadActiveConnections();
        }
    }

    @Override
    public List<ActiveConnection> getActiveConnections() {
        return activeConnections;
    }

    @Subscribe
    @Override
    public void updateCurrentConnections(@SuppressWarnings("UnusedParameters")
                                                 ConnectionsChangedEvent event) {
        // Any connection change recomputes the grid layout; the event's contents are not read.
        updateGridLayout();
    }

    /**
     * Called once per connected host; only ids added here are polled by updateCompletion.
     */
    final void addConnection(int id) {
        connectionIds.add(id);
        activeConnections.add(SessionManager.getInstance().getActiveConnection(id));
    }

    final void onCancelClicked(View view) {
        showCancelDialog(view);
    }

    final void onCancelConfirmed(DialogInterface dialog, int which) {
        cancelAllRuns(dialog, which);
    }

    /**
     * Each tick updates completion and then either ends polling or reposts the same runnable 500
     * ms later; a failure seen in this tick plays the error sound.
     */
    final void onPollTick() {
        if (finishIfDone(!updateCompletion())) {
            pollRunnable = null;
        } else {
            handler.postDelayed(pollRunnable, 500);
        }
    }

    final void onDoneClicked(View view) {
        closeScreen(view);
    }
}
