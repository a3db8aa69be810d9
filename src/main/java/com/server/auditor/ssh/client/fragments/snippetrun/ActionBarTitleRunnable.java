/*
 * Defers setting the running-snippet title on an action bar: run() passes the stored bar and title
 * to SnippetRunFragment.setRunningTitle, which skips a null bar.
 */
package com.server.auditor.ssh.client.fragments.snippetrun;

import android.support.v7.app.ActionBar;

final class ActionBarTitleRunnable implements Runnable {
    private final ActionBar actionBar;
    private final String title;

    ActionBarTitleRunnable(ActionBar bar, String scriptTitle) {
        actionBar = bar;
        title = scriptTitle;
    }

    @Override
    public void run() {
        SnippetRunFragment.setRunningTitle(actionBar, title);
    }
}
