/*
 * Popup menu listener that passes each clicked item, along with the context captured when the
 * popup was built, to the connection menu's onMenuItemSelected, and returns that result as the
 * handled flag.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final HostsGroupsAdapter.ConnectionMenuListener menuListener;
    private final Context context;

    MenuItemClickListener(HostsGroupsAdapter.ConnectionMenuListener menuListener, Context context) {
        this.menuListener = menuListener;
        this.context = context;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return menuListener.onMenuItemSelected(context, item);
    }
}
