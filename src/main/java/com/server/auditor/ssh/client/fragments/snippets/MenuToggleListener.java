/*
 * Forwards each open or close of the floating action menu to the snippet list fragment, which
 * applies or resets the blackout action bar style.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.github.clans.fab.FloatingActionMenu;

final class MenuToggleListener implements FloatingActionMenu.OnMenuToggleListener {
    private final SnippetListFragment fragment;

    MenuToggleListener(SnippetListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMenuToggle(boolean opened) {
        fragment.setBlackoutMode(opened);
    }
}
