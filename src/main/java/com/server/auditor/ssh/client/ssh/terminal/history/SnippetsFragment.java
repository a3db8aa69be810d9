/*
 * Side-panel fragment with two tab pages in a ViewPager: saved snippets and the session's command
 * history. The presenter must set the commands and the insert and execute callbacks before
 * onCreate, because that is where the pages are built. The view registers on the EventBus while it
 * exists. It handles search toggles by showing or hiding the bottom execute switch, and session
 * switches by enabling or disabling the history tab. The activity's shared tab bar is shown
 * between onStart and onStop.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.pager.TerminalTabsAdapter;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ListFragmentCallbacks;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SnippetActionListener;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.session.SessionSwitchEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SnippetsFragment extends Fragment implements ListFragmentCallbacks {
    private ScrollableViewPager pager;
    private TabLayout tabLayout;
    /**
     * Added to the pager in onStart and removed in onStop, so it is attached only while the
     * fragment is started.
     */
    private PageChangeListener pageListener;
    private List<ListFragmentCallbacks> pages;
    private SnippetListFragment snippetsPage;
    private CommandHistoryFragment historyPage;
    /**
     * Passed to the history page in onCreate, so a later call to setCommands does not reach a page
     * that already exists.
     */
    private List<String> commands;
    private View bottomSwitcher;
    private SnippetActionListener insertCallback;
    private SnippetActionListener executeCallback;
    private ConnectionType connectionType;
    /**
     * Makes sure the tabs-refresh runnable is posted only once per fragment instance.
     */
    private boolean firstResume = true;

    public SnippetsFragment() {
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setInsertCallback(SnippetActionListener insertCallback) {
        this.insertCallback = insertCallback;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return pager != null && pager.canScrollHorizontally(direction);
    }

    @Subscribe
    public void actionViewVisabilityObserver(ToggleTerminalSearchEvent event) {
        // The bottom switch hides while the search action view is shown. When it closes,
        // visibility is worked out again for the current page.
        if (event.isActionViewVisible()) {
            bottomSwitcher.setVisibility(View.GONE);
        } else {
            updateBottomSwitcher(pager.getCurrentItem());
        }
    }

    /**
     * Page 0 is snippets and page 1 is history. The switch shows only if that page has items.
     * Other pages, or a page that is null, leave visibility as it is.
     */
    public void updateBottomSwitcher(int page) {
        if (page == 0 && snippetsPage != null) {
            if (snippetsPage.getItemCount() > 0) {
                bottomSwitcher.setVisibility(View.VISIBLE);
            } else {
                bottomSwitcher.setVisibility(View.GONE);
            }
        }

        if (page == 1 && historyPage != null) {
            if (historyPage.getItemCount() > 0) {
                bottomSwitcher.setVisibility(View.VISIBLE);
            } else {
                bottomSwitcher.setVisibility(View.GONE);
            }
        }
    }

    public void setExecuteCallback(SnippetActionListener executeCallback) {
        this.executeCallback = executeCallback;
    }

    @Override
    public int getTitleResId() {
        return R.string.snippets_title;
    }

    @Override
    public void refresh() {
        // historyPage is set in onCreate, so this call needs onCreate to have run first.
        historyPage.refresh();
    }

    @Override
    public void reset() {
        if (snippetsPage != null) {
            snippetsPage.reset();
        }

        if (historyPage != null) {
            historyPage.reset();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Make a list with all the tab pages we have
        pages = new ArrayList<>(2);
        snippetsPage = new SnippetListFragment();
        snippetsPage.setItemListener(insertCallback);
        historyPage = new CommandHistoryFragment();
        historyPage.setItemListener(executeCallback);
        historyPage.setCommands(commands);

        pages.add(snippetsPage);
        pages.add(historyPage);
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registration happens once per view. onDestroyView unregisters, which keeps the pair
        // balanced when the view is recreated.
        EventBus.getInstance().register(this);
        final View layout = inflater.inflate(R.layout.commands_fragment, container, false);
        pager = (ScrollableViewPager) layout.findViewById(R.id.commands_pager);

        TerminalTabsAdapter tabsAdapter = new TerminalTabsAdapter(getChildFragmentManager());

        tabsAdapter.setTabs(pages);

        pager.setAdapter(tabsAdapter);
        // The tab bar belongs to the activity, not this layout, so it is shared and shown or
        // hidden in onStart and onStop.
        tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(pager);

        bottomSwitcher = layout.findViewById(R.id.terminal_side_panel_bottom_switcher);

        final SwitchCompat executionSwitch = (SwitchCompat) layout.findViewById(
                R.id.execution_switcher);
        final SharedPreferences sharedPref = AppComponent.getInstance().getSharedPreferences();
        // The default of true matches the default in SnippetPresenter, so the switch and the send
        // behaviour agree before the user toggles it.
        executionSwitch.setChecked(sharedPref.getBoolean(
                "key_sidepanel_command_execute",
                true));
        executionSwitch.setOnCheckedChangeListener(new ExecutionSwitchListener(sharedPref));

        // Runs while building the view, so the history tab state matches the connection type set
        // by the presenter.
        refreshTabs();

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            // Post the tabs refresh event once, on the first resume
            pager.post(TabsVisibilityRunner.instance);
        }
    }

    @Subscribe
    public void onSessionSwitched(SessionSwitchEvent event) {
        setConnectionType(event.getConnection().getType());

        refreshTabs();
    }

    private void refreshTabs() {

        // The tab bar's first child is taken as the strip of tab views, and its last child as the
        // history tab. Fewer than two tabs leaves everything unchanged.
        if (tabLayout.getChildCount() > 0) {

            ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);

            if (slidingTabStrip.getChildCount() > 1) {
                View tab = slidingTabStrip.getChildAt(slidingTabStrip.getChildCount() - 1);

                if (connectionType != null) {
                    switch (connectionType) {
                        case ssh:
                            tab.setEnabled(true);
                            pager.enableSwipe();
                            break;
                        // Telnet sessions cannot use the history tab: it is disabled, swiping is
                        // turned off, and the pager moves back to the snippets page.
                        case telnet:
                            tab.setEnabled(false);
                            pager.disableSwipe();
                            pager.setCurrentItem(0, true);
                            break;
                        // Any other connection type, or a null type, leaves the tab and swiping as
                        // they were.
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // pager is null until onCreateView has run, so no listener is added in that case.
        if (pager != null) {
            pageListener = new PageChangeListener();
            pager.addOnPageChangeListener(pageListener);
        }

        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        if (pager != null && pageListener != null) {
            pager.removeOnPageChangeListener(pageListener);
        }

        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);

        super.onStop();
    }

    /**
     * Posts a tabs-refresh event for the terminal activity to handle on the EventBus.
     */
    static final void postTabsRefresh() {
        EventBus.getInstance().post(new TerminalActivity.TabsRefreshEvent());
    }

    /**
     * Stores the switch state under the same key that SnippetPresenter reads when sending a
     * snippet. apply writes it in the background.
     */
    static final void saveExecuteSetting(final SharedPreferences preferences,
                                         final CompoundButton button,
                                         final boolean isChecked) {
        preferences.edit().putBoolean("key_sidepanel_command_execute",
                                      isChecked)
                .apply();
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // History is reloaded on every page change, so newly typed commands appear when the
            // user returns to that tab.
            if (historyPage != null) {
                historyPage.refresh();
            }

            updateBottomSwitcher(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
