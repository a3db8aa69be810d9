/*
 * Owns the grid layout of one RecyclerView between attach and detach. attach works out the column
 * count once, installs the layout manager and adds a scroll listener. On every scroll that
 * listener passes the layout manager to whichever grid listener is current.
 */
package com.server.auditor.ssh.client.fragments;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.server.auditor.ssh.client.R;

/**
 * Lays a list out as a grid with as many columns as fit the screen width, and tells a listener
 * when the grid scrolls.
 */
public class RecyclerSwipeHelper {

    public interface GridLayoutListener {
        void onScrolled(GridLayoutManager layoutManager);
    }

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private GridLayoutListener gridLayoutListener;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // The listener is read on each scroll, so it may be set before or after attach, or
            // cleared with null.
            if (gridLayoutListener != null) {
                gridLayoutListener.onScrolled(layoutManager);
            }
        }
    };

    public void attach(Context context, RecyclerView recyclerView) {
        // Uses the grid_column_width dimension as the column width.
        attach(context, recyclerView, context.getResources().getDimensionPixelSize(R.dimen.grid_column_width));
    }

    public void attach(Context context, RecyclerView recyclerView, int columnWidth) {
        this.recyclerView = recyclerView;
        // Columns are the screen width divided by the column width, never fewer than 1. For
        // example, 1080 px over 300 px gives 3, and a screen narrower than one column gives 1.
        int columns = Math.max(1, context.getResources().getDisplayMetrics().widthPixels / columnWidth);
        layoutManager = new GridLayoutManager(context, columns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void detach() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
        // The layout manager is kept, so getGridLayoutManager still returns the last one after
        // detach.
        recyclerView = null;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public GridLayoutManager getGridLayoutManager() {
        return layoutManager;
    }

    public void setGridLayoutListener(GridLayoutListener gridLayoutListener) {
        this.gridLayoutListener = gridLayoutListener;
    }
}
