/*
 * A host list reused as a picker: it turns off check-box selection, action-mode items and the
 * floating button, and keeps the toolbar from hiding on scroll. A click on a group row opens that
 * group, and a click on a host row hands the host to one HostListener. The listener is kept in a
 * field, set by newInstance or setListener, and must be set before a host row is clicked or
 * notifyHostSelected is called.
 */
package com.server.auditor.ssh.client.fragments.hostlist.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.fragments.hostlist.HostsGroupsAdapter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;

public class HostChooserFragment extends BaseHostsFragment {

    public interface BucketListener {
        void onBucketSelected(HostBucketWrapper bucketWrapper);
    }

    public interface HostListener {
        void onHostSelected(Host host);
    }

    private HostListener listener;

    /**
     * Stores the listener straight on the instance; nothing goes into the arguments bundle.
     */
    public static HostChooserFragment newInstance(HostListener listener) {
        HostChooserFragment fragment = new HostChooserFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public boolean onCheckClick(int itemPos, AnimationCallback animationListener) {
        // Returning false leaves check clicks unhandled, so rows cannot be multi-selected.
        return false;
    }

    @Override
    public void onClick(int itemPos, AnimationCallback animationListener) {
        HostsGroupsAdapter.ListItem item = items.get(itemPos);

        // type 1 is a group row, type 0 a host row
        if (item.getType() == 1) {
            // A group row with no group opens the null group, the same root level the pickers open
            // at construction.
            Long groupId = item.group != null
                    ? item.group.getIdInDatabase()
                    : null;
            openGroup(groupId);
        } else if (item.getType() == 0) {
            // Clears the base fragment's selected item before the host is passed on.
            selectedItem = null;
            listener.onHostSelected(item.host);
        }
    }

    public void setListener(HostListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
    }

    @Override
    public int getTitleResId() {
        return R.string.choose_host;
    }

    @Override
    public void updateToolbar() {
        super.updateToolbar();
        if (getSupportActionBar() != null) {
            // Keeps the action bar on screen while the list scrolls.
            getSupportActionBar().setHideOnContentScrollEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void setupFloatingButton() {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /**
     * Runs the same listener path as a row click, so outside callers can feed in a host.
     */
    public void notifyHostSelected(Host host) {
        listener.onHostSelected(host);
    }
}
