/*
 * Overrides the scroll-up check that SwipeRefreshLayout makes before starting a refresh, checking
 * only the children whose ids were given.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pull to refresh over several children (a list and its empty view): a pull refreshes unless the
 * shown one of them can still scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            // Direction -1 means up. Hidden or missing children are skipped, and with no ids set
            // the pull always refreshes.
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
