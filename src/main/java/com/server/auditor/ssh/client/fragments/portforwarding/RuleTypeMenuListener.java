/*
 * Passes the chosen popup item to the fragment's updateSaveIcon. That method sets the form's rule
 * type and always reports the click as handled.
 */
package com.server.auditor.ssh.client.fragments.portforwarding;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

final class RuleTypeMenuListener implements PopupMenu.OnMenuItemClickListener {

    private final PortForwardingFragment fragment;

    RuleTypeMenuListener(PortForwardingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return fragment.updateSaveIcon(menuItem);
    }
}
