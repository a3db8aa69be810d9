/*
 * SftpFragment variant with a view pager layout that hides the close-all-connections menu item. It
 * is registered on the event bus only between onStart and onStop, so onPermissionResult runs only
 * while the fragment is started. onStart also shows the activity's tab layout and posts a tabs
 * refresh event.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.ListFragmentCallbacks;
import com.server.auditor.ssh.client.utils.EventBus;

import org.greenrobot.eventbus.Subscribe;

public class TerminalSftpFragment extends SftpFragment implements ListFragmentCallbacks {

    @Override
    public boolean canScrollHorizontally(int direction) {
        // With no view pager there is nothing to scroll, so horizontal scrolling is reported as
        // impossible.
        if (viewPager != null) {
            return viewPager.canScrollHorizontally(direction);
        }
        return false;
    }

    @Override
    public void reset() {
        // Both panes are cleared; neither keeps a selection after reset.
        leftPane.clearSelection();
        rightPane.clearSelection();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected boolean isViewPagerLayout() {
        return true;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem closeAllConnections = menu.findItem(R.id.close_all_sftp);
        // findItem returns null when the menu lacks this id, so the menu built by super must
        // contain close_all_sftp.
        closeAllConnections.setVisible(false);
    }

    @Subscribe
    public void onPermissionResult(SftpPermissionResult event) {
        int requestCode = event.getRequestCode();
        String[] permissions = event.getPermissions();
        int[] grantResults = event.getGrantResults();
        // Replays the bus event through the standard permission-result callback.
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);
        Activity activity = getActivity();
        // getActivity is non-null during onStart, but the activity's layout must contain tabLayout
        // or this call throws.
        View tabsContainer = activity.findViewById(R.id.tabLayout);
        tabsContainer.setVisibility(View.VISIBLE);
        EventBus.getInstance().post(new TerminalActivity.TabsRefreshEvent());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
    }
}
