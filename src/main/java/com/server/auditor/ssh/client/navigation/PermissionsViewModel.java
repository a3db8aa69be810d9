/*
 * Holds one item across the permission request. As a ViewModel it survives a rotation while the
 * system dialog is showing, and clearPendingItem drops the item once it has been handled.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.ViewModel;

import com.server.auditor.ssh.client.fragments.hostlist2.ListItem;

/**
 * Keeps the suggestion picked while a permission is being asked, so it can go on once answered.
 */
public class PermissionsViewModel extends ViewModel {

    private ListItem pendingItem;

    public ListItem getPendingItem() {
        return pendingItem;
    }

    public void setPendingItem(ListItem pendingItem) {
        this.pendingItem = pendingItem;
    }

    public void clearPendingItem() {
        pendingItem = null;
    }
}
