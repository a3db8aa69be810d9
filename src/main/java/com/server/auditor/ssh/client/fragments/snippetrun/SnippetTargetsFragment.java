/*
 * Lets the user pick open terminal sessions as targets for a snippet. Tapping a row starts an
 * action mode and toggles the row's selection; the mode title and the run button label follow the
 * selection count, and the switcher shows the run button while the mode is active. With one
 * target, that session is resized to the display, the script is typed in, its terminal opens and
 * this screen is popped; with several, the ids go to the OnTargetsSelectedListener.
 * setSnippetItem, setRunButton, setTargetsSelectedListener and setActionModeListener must be
 * called before their paths are used.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewSwitcher;

import com.valmenex.terminal.style.TerminalMetrics;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.fragments.SearchStateEvent;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.snippets.ActionModeListener;
import com.server.auditor.ssh.client.fragments.snippets.SnippetExecutorFragment;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;

import java.util.ArrayList;

public class SnippetTargetsFragment extends TerminalsFragment {

    private SnippetItem snippetItem;
    private Button runButton;
    /**
     * Receives the session ids when more than one target is run.
     */
    private SnippetExecutorFragment.OnTargetsSelectedListener runCallback;
    /**
     * Told when the action mode starts and, 200 ms after it is destroyed, when it ends.
     */
    private ActionModeListener actionModeListener;

    private ViewSwitcher buttonsSwitcher;

    public void setSnippetItem(SnippetItem item) {
        snippetItem = item;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        // The background resource is set first so that the following cast to TransitionDrawable
        // holds; the fade then takes 200 ms.
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground()).startTransition(200);
        // Flips to the run button only if it is the next child, so a second start does not flip
        // back.
        if (buttonsSwitcher != null && buttonsSwitcher.getNextView() == runButton) {
            buttonsSwitcher.showNext();
        }
        actionModeListener.onActionModeStart();

        return super.onCreateActionMode(mode, menu);
    }

    /**
     * Sizes the session's terminal to the whole display before typing the script. The font size
     * comes from the connection, or else from the fontSize preference (default "8"), scaled by
     * scaledDensity, so 8 at density 2 gives 16 px. The character cell is that size in both
     * directions unless the metrics report a width or height.
     */
    private void runSnippetOnConnection(Connection connection) {
        TerminalSession session = SessionManager.getInstance().getSession((int) connection.getId());

        int screen_width = getResources().getDisplayMetrics().widthPixels;
        int screen_height = getResources().getDisplayMetrics().heightPixels;
        int widthFraction = getResources().getDisplayMetrics().widthPixels;
        int heightFraction = getResources().getDisplayMetrics().heightPixels;


        float density = getResources().getDisplayMetrics().scaledDensity;
        TerminalMetrics info = new TerminalMetrics();
        String size = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("fontSize", "8");
        if (connection.getFontSize() == null) {
            info.setFontSize((int) (Integer.valueOf(size) *
                    density));
        } else {
            info.setFontSize((int) (connection.getFontSize() * density));
        }

        float charWidth;
        float charHeight;
        charWidth = charHeight = info.getFontSize();

        if (info.getCharWidth() != 0) {
            charWidth = info.getCharWidth();
        }

        if (info.getCharHeight() != 0) {
            charHeight = info.getCharHeight();
        }

        int orientation = getResources().getConfiguration().orientation;

        // Swaps the sizes so the longer side is the height, giving portrait sizes.
        if (screen_height < screen_width) {
            int buf = screen_height;
            screen_height = screen_width;
            screen_width = buf;
        }

        // In landscape, the width and height are reset to the longer and shorter display sides,
        // overriding the swap above.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screen_width = Math.max(widthFraction, heightFraction);
            screen_height = Math.min(widthFraction, heightFraction);
        }

        // Rows divide height and columns divide width, using the orientation-adjusted sizes above.
        int rows = Math.round(screen_height / charHeight);
        // For example, a 1080x1920 portrait display with a 16 px cell gives 120 rows and
        // round(67.5) = 68 columns.
        int cols = Math.round(screen_width / charWidth);

        // Both grid and pixel sizes reach the session before any text is sent.
        session.resize2(rows, cols, screen_width, screen_height);

        // A trailing newline makes the shell run the line; without it the text is only typed.
        if (snippetItem.isExecute()) {
            session.sendText(snippetItem.getScript() + "\n");
        } else {
            session.sendText(snippetItem.getScript());
        }
    }

    /**
     * Single-target path: sends the script, opens that session's terminal, ends the selection and
     * pops this screen off the back stack.
     */
    private void runOnTarget(int position) {
        ActiveConnection connection = items.get(position).connection;

        // Sets execute on the shared snippetItem, so the script is always sent with a newline and
        // the flag stays set afterwards.
        snippetItem.setExecute(true);
        runSnippetOnConnection(connection);
        ConnectionLauncher.startTerminal(getActivity(), (int) connection.getId());
        actionModeHelper.finishActionMode();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Collects the ids of selected rows that have a connection and hands them to runCallback; no
     * script is sent from here.
     */
    private void runOnSelectedTargets() {
        snippetItem.setExecute(true);
        ArrayList<Integer> ids = new ArrayList<>();
        for (int item : adapter.getSelectedItems()) {
            ActiveConnection connection = items.get(item).connection;
            if (connection != null) {
                ids.add((int)connection.getId());
            }
        }
        runCallback.onTargetsSelected(ids);
        actionModeHelper.finishActionMode();
    }

    final void onRunClicked(View btnRun) {
        // With one or none selected, it runs the first selected position, so at least one row must
        // be selected.
        if (adapter.getSelectedItemCount() > 1) {
            runOnSelectedTargets();
        } else {
            runOnTarget(adapter.getSelectedItems().get(0));
        }
    }

    public void setRunButton(Button btnRun) {
        runButton = btnRun;
        // The button's parent must be the ViewSwitcher holding it, since the parent is cast.
        buttonsSwitcher = (ViewSwitcher) runButton.getParent();
        runButton.setOnClickListener(new RunButtonListener(this));
    }

    public void setTargetsSelectedListener(SnippetExecutorFragment.OnTargetsSelectedListener cb) {
        runCallback = cb;
    }

    public void setActionModeListener(ActionModeListener listener) {
        actionModeListener = listener;
    }

    @Override
    public int getTitleResId() {
        return R.string.active_connections_fragment;
    }

    @Override
    public int getContextMenuRes() {
        // 0 means no context menu resource.
        return 0;
    }

    public void refreshSelection() {
        // Clears the selection by ending the action mode.
        actionModeHelper.finishActionMode();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, @SuppressWarnings("UnusedParameters")
                                                            MenuItem item) {

        // Any action item ends the mode and leaves the screen.
        mode.finish();
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onClick(int position, AnimationCallback callback) {

        // The first tap starts the action mode. Each tap toggles the row and animates it with a
        // 300 ms delay; the mode ends when no row stays selected, and otherwise is invalidated so
        // onPrepareActionMode relabels it.
        if (!actionModeHelper.isActionModeStarted()) {
            actionModeHelper.startActionMode((AppCompatActivity) getActivity(), this);
        }

        adapter.setDelay(300);
        adapter.toggleSelection(position);
        callback.animate(adapter.isSelected(position), adapter.getDelay());

        if (adapter.getSelectedItemCount() == 0) {
            actionModeHelper.getActionMode().finish();
        } else {
            actionModeHelper.getActionMode().invalidate();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.close_all_connections);
        // The base menu must contain close_all_connections, because the item is hidden without a
        // null check.
        item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        EventBus.getInstance().post(new SearchStateEvent(false));
        View v = super.onCreateView(inflater, container, savedInstanceState);

        assert v != null;
        View lay = v.findViewById(R.id.quick_connect_cli_layout);
        lay.setVisibility(View.GONE);

        int padLeftRight = (int) getResources()
                                   .getDimension(R.dimen.recycler_padding_right_left);
        int padBottom = (int) getResources()
                                   .getDimension(R.dimen.recycler_padding_bottom);
        int padTop = (int) getResources()
                                   .getDimension(R.dimen.recycler_padding_top);

        // Unlike the run screen, the bottom padding uses its own dimension here.
        recyclerView.setPadding(padLeftRight, padTop, padLeftRight, padBottom);

        adapter.setShowPreview(false);

        return v;
    }

    @Override
    public boolean onPrepareActionMode(@SuppressWarnings("UnusedParameters") ActionMode mode,
                                       Menu menu) {

        // The title is the count followed by the "selected" string; the run button uses the
        // singular or plural format with the snippet title and count.
        int selection_number = adapter.getSelectedItems().size();
        mode.setTitle(Integer.toString(selection_number) + getString(R.string.selected));

        if (snippetItem == null) {
            // Without a snippet it returns false and leaves the button text unchanged.
            return false;
        }

        if (selection_number == 1) {
            runButton.setText(String.format(getString(R.string.run_snippet_on_target),
                                            snippetItem.getTitle(), selection_number));
        } else {
            runButton.setText(String.format(getString(R.string.run_snippet_on_targets),
                                            snippetItem.getTitle(), selection_number));
        }

        // snippetItem was checked for null before the run button text was set.
        return snippetItem != null;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        ((TransitionDrawable) getActivity().findViewById(R.id.tabLayout)
             .getBackground()).reverseTransition(100);
        getView().postDelayed(new SelectionReleaseRunnable(this), 200);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Turns search back on, matching the false posted in onCreateView.
        EventBus.getInstance().post(new SearchStateEvent(true));
    }

    final void endActionMode() {
        actionModeListener.onActionModeEnd();
    }
}
