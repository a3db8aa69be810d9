/*
 * A one-shot scroll callback registered by preselectHost; on the first scroll event the fragment
 * jumps to the first selected host and then unregisters this listener.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.widget.GridLayoutManager;

import com.server.auditor.ssh.client.fragments.RecyclerSwipeHelper;

final class TargetScrollListener implements RecyclerSwipeHelper.GridLayoutListener {

    private final PortKnockingTargetFragment fragment;

    TargetScrollListener(PortKnockingTargetFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(GridLayoutManager layoutManager) {
        fragment.onScrolled(layoutManager);
    }
}
