/*
 * Holds the action bar given at construction and, on each update, sets its title from the
 * section's string resource id.
 */
package com.server.auditor.ssh.client.navigation.updater;

import android.support.v7.app.ActionBar;

import com.server.auditor.ssh.client.interfaces.SelectionActionListener;

/**
 * Shows the title of the main screen's section in its action bar.
 */
public class TitleUpdater {

    private final ActionBar actionBar;

    public TitleUpdater(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void update(SelectionActionListener section) {
        actionBar.setTitle(section.getTitleResId());
    }
}
