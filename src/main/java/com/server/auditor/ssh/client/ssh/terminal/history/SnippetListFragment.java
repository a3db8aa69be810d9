/*
 * Loads SnippetItem lists through the LoaderManager and shows them in a RecyclerView. Data goes
 * from the loader through onLoadFinished into the adapter, and taps go from the adapter through
 * onClick to itemListener. createLoader is the one hook a subclass overrides to change the source;
 * refresh, click handling and scrolling are shared.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ItemClickCallback;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ListFragmentCallbacks;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SnippetActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Side panel page listing the saved snippets; a tapped row goes to the item listener.
 */
public class SnippetListFragment extends Fragment implements ListFragmentCallbacks,
        LoaderManager.LoaderCallbacks<List<SnippetItem>>, ItemClickCallback {
    /**
     * Created with the fragment rather than with its view, so items already loaded stay when
     * onCreateView runs again.
     */
    private final SnippetsAdapter adapter = new SnippetsAdapter(this, null);
    private RecyclerView recyclerView;
    private SnippetActionListener itemListener;

    public void setItemListener(SnippetActionListener itemListener) {
        this.itemListener = itemListener;
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    /** The loader of the page's items. */
    protected SnippetLoaderBase createLoader() {
        return new SnippetLoaderBase(getContext());
    }

    @Override
    public int getTitleResId() {
        return R.string.side_panel_snippets_tab;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Returns false before onCreateView has created the list.
        return recyclerView != null && recyclerView.canScrollHorizontally(direction);
    }

    @Override
    public void refresh() {
        // Before the fragment is added, or before onActivityCreated has started the loader,
        // refresh does nothing.
        if (isAdded()) {
            Loader<List<SnippetItem>> loader = getLoaderManager().getLoader(0);
            if (loader != null) {
                // A started loader loads again at once; a stopped one is marked changed and
                // reloads when it restarts.
                loader.onContentChanged();
            }
        }
    }

    @Override
    public void reset() {
        adapter.clearSelection();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.side_panel_list, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.side_panel_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SnippetDividerDecoration(getContext()));
        recyclerView.setAdapter(adapter);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Id 0 must match the getLoader(0) call in refresh, or refresh never finds the loader.
        // onCreateLoader, and so createLoader, runs only when no loader with this id exists yet.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<SnippetItem>> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    @Override
    public void onLoadFinished(Loader<List<SnippetItem>> loader, List<SnippetItem> data) {
        // Replaces the whole item list and redraws every row.
        adapter.setItems(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<SnippetItem>> loader) {
        // Clears the list with an empty list rather than null, so the adapter keeps a list to
        // count.
        adapter.setItems(new ArrayList<SnippetItem>());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(int position) {
        if (itemListener != null) {
            // The adapter position is mapped back to its item. Without a listener the tap is
            // ignored.
            itemListener.onSnippetSelected(adapter.getItem(position));
        }
    }
}
