/*
 * Presents the snippet's target choice as two pager pages, hosts at index 0 and terminals at index
 * 1, with tabs from the activity's TabLayout. One bottom panel is shared: it holds the execution
 * switch on the hosts page, plus the run and restore buttons while either child's action mode
 * runs. The page listener refills or empties it on each page change. The children are built with
 * this fragment and wired in onCreateView, so setListener must come before the view is created,
 * while setSnippet forwards at once. Both pages get the same run button, handed to whichever is
 * selected.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.fragments.snippetrun.SnippetTargetsFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

public final class SnippetExecutorFragment extends Fragment implements SelectionActionListener {
    private final SnippetHostsSelectionFragment hostsFragment = new SnippetHostsSelectionFragment();
    private final SnippetTargetsFragment terminalsFragment = new SnippetTargetsFragment();
    /**
     * Added in onStart and removed in onStop, so page changes only touch the panel while the
     * fragment is started.
     */
    private PageChangeListener pageListener = new PageChangeListener();
    private BottomPanelCallback bottomCallback = new BottomPanelCallback();
    private OnTargetsSelectedListener listener;
    private ViewPager pager;
    private View buttonView;
    private View switchView;
    private LinearLayout bottomPanel;
    private TabLayout tabLayout;

    private void setupTabs() {
        // The tab strip belongs to the activity's layout, so this needs the fragment attached; it
        // runs after initViews because the pager must exist.
        tabLayout = ((TabLayout)getActivity().findViewById(R.id.tabLayout));
        tabLayout.setupWithViewPager(pager);
    }

    private void initViews(View view, LayoutInflater inflater) {
        bottomPanel = (LinearLayout) view.findViewById(R.id.container_bottom_panel);
        // Both views are inflated detached; only the switch starts in the panel, and
        // BottomPanelCallback adds the button view later.
        switchView = inflater.inflate(R.layout.switch_executor_layout, bottomPanel, false);
        buttonView = inflater.inflate(R.layout.button_snippet_executor_layout, bottomPanel, false);
        bottomPanel.addView(switchView);

        bindTerminalsFragment();
        // Hosts are wired last, so the run button's click listener from setButtons is the last one
        // set here, matching the hosts page shown first.
        bindHostsFragment();
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(hostsFragment);
        fragments.add(terminalsFragment);
        pager = (ViewPager) view.findViewById(R.id.view_pager);
        SnippetPagerAdapter adapter = new SnippetPagerAdapter(getChildFragmentManager());
        adapter.setFragments(fragments);

        pager.setAdapter(adapter);
    }

    private void bindHostsFragment() {
        hostsFragment.setCallback(bottomCallback);
        hostsFragment.setExecutionSwitch(((SwitchCompat) switchView.findViewById(R.id.execution_switcher)));
        hostsFragment.setButtons((Button) buttonView.findViewById(R.id.run_snippet),
                (Button) buttonView.findViewById(R.id.restore_previous_selection));
        hostsFragment.setListener(listener);
    }

    private void bindTerminalsFragment() {
        terminalsFragment.setActionModeListener(bottomCallback);
        terminalsFragment.setRunButton((Button) buttonView.findViewById(R.id.run_snippet));
        terminalsFragment.setTargetsSelectedListener(listener);
    }

    public void setListener(OnTargetsSelectedListener listener) {
        this.listener = listener;
    }

    public void setSnippet(SnippetItem snippetItem) {
        terminalsFragment.setSnippetItem(snippetItem);
        hostsFragment.setSnippet(snippetItem);
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_target;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.view_pager_fragment, container, false);
        initViews(view, inflater);
        setupTabs();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        tabLayout.setVisibility(View.VISIBLE);
        // Always starts on the hosts page; the listener is attached first, so a return from the
        // terminals page puts the switch back.
        pager.addOnPageChangeListener(pageListener);
        pager.setCurrentItem(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        tabLayout.setVisibility(View.GONE);
        pager.removeOnPageChangeListener(pageListener);
    }

    /**
     * Keeps the shared bottom panel and run button matched to the page in view.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener{
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                // Page 1 emptied the panel with removeAllViews, so the switch has no parent and
                // can go back in at index 0, ahead of any buttons.
                bottomPanel.addView(switchView, 0);
                bottomPanel.setVisibility(View.VISIBLE);
                terminalsFragment.startUpdates();
                // Hands the run button back to the hosts fragment, whose setButtons installs fresh
                // click listeners, since page 1 gave the same button to the terminals fragment.
                hostsFragment.setButtons((Button) buttonView.findViewById(R.id.run_snippet),
                        (Button) buttonView.findViewById(R.id.restore_previous_selection));
            } else {
                bottomPanel.removeAllViews();
                bottomPanel.setVisibility(View.GONE);
                // Drops the stored previous selection and ends the hosts action mode, so no
                // restore offer survives the switch.
                hostsFragment.clearPreviousSelection();
                terminalsFragment.setRunButton((Button) buttonView.findViewById(R.id.run_snippet));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * The ActionModeListener both children share: a starting action mode adds the buttons, an
     * ending one removes them.
     */
    private class BottomPanelCallback implements ActionModeListener {

        @Override
        public void onActionModeStart() {
            if (bottomPanel.findViewById(R.id.bottom_snippet_container) == null) {
                bottomPanel.setVisibility(View.VISIBLE);
                bottomPanel.addView(buttonView);
            }
        }

        @Override
        public void onActionModeEnd() {
            // Only the button view is removed, so on the hosts page the switch keeps the panel
            // visible (two children drop to one), while on the terminals page it empties and
            // hides.
            if (bottomPanel.getChildCount() > 0)
                bottomPanel.removeView(buttonView);
            if (bottomPanel.getChildCount() == 0)
                bottomPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the final choice: terminal ids from the terminals page, or host ids from the hosts
     * page with shouldCloseTab taken from the execution switch.
     */
    public interface OnTargetsSelectedListener {
        void onTargetsSelected(ArrayList<Integer> targetIds);
        void onHostsSelected(boolean shouldCloseTab, ArrayList<Integer> hostIds);
    }
}
