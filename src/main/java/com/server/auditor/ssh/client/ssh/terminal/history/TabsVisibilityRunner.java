/*
 * Runnable that posts a tabs-refresh event through SnippetsFragment. One shared instance is used
 * for every post.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

final class TabsVisibilityRunner implements Runnable {
    static final Runnable instance = new TabsVisibilityRunner();

    private TabsVisibilityRunner() {
    }

    @Override
    public void run() {
        SnippetsFragment.postTabsRefresh();
    }
}
