/*
 * Builds a RecyclerView of the stored used hosts, wrapped as suggestion items, and sends taps and
 * long presses to the HostActionListener given by the host screen. refresh rebuilds the list from
 * the database on every resume, on each HistorySyncEvent from the event bus, and after the history
 * is cleared. The fragment is on the bus only between onResume and onPause, so it misses events
 * while paused, and the refresh in onResume makes up for them.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.fragments.hostlist2.ListItem;
import com.server.auditor.ssh.client.fragments.hostlist2.SuggestionItems;
import com.server.auditor.ssh.client.fragments.suggestions.SuggestionList;
import com.server.auditor.ssh.client.fragments.suggestions.adapter.SuggestionsAdapter;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.utils.EventBus;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The recent connections, newest first: a tap connects again, a long press opens the entry's
 * details, and the menu clears the history. Reloads when a connection stamps a host.
 */
public class HistoryFragment extends Fragment implements SelectionActionListener {

    /**
     * The adapter holds this same object, so refresh updates it and then only has to notify the
     * adapter.
     */
    private final SuggestionList list = new SuggestionList();
    private SuggestionsAdapter adapter;
    private HostActionListener hostListener;

    public void setHostListener(HostActionListener hostListener) {
        this.hostListener = hostListener;
    }

    @Override
    public int getTitleResId() {
        return R.string.history;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the history menu from onCreateOptionsMenu would not be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // setHostListener must have been called before a row is tapped, because both handlers use
        // hostListener without a check. They cast the row's connection to UsedHost, which holds
        // because refresh only adds used hosts.
        adapter = new SuggestionsAdapter(list, new SuggestionsAdapter.OnItemActionListener() {
            @Override
            public void onItemClicked(ListItem suggestion) {
                hostListener.onConnect((UsedHost) suggestion.getConnection());
            }

            @Override
            public boolean onItemLongClicked(ListItem suggestion) {
                hostListener.onDetails((UsedHost) suggestion.getConnection());
                return true;
            }
        });
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
        refresh();
    }

    @Override
    public void onPause() {
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistorySync(HistorySyncEvent event) {
        refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clear_history) {
            // The list is refreshed right away rather than waiting for an event.
            hostListener.onClear();
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        List<ListItem> items = new ArrayList<>();
        for (UsedHost usedHost : AppComponent.getInstance().getHostsDBAdapter().getUsedHosts()) {
            items.add(SuggestionItems.create(usedHost, 0));
        }
        // The second list passed to update is always empty here, so only the used hosts are shown.
        list.update(items, Collections.<ListItem>emptyList());
        adapter.notifyDataSetChanged();
    }
}
