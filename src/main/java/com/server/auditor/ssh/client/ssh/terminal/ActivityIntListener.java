/*
 * Forwards each page-instantiated event from the terminal pager adapter, with its position, to the
 * activity's handlePageInstantiated.
 */
package com.server.auditor.ssh.client.ssh.terminal;

final class ActivityIntListener implements TerminalPagerAdapter.PageInstantiatedListener {
    private final TerminalActivity activity;

    ActivityIntListener(TerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageInstantiated(int pos) {
        activity.handlePageInstantiated(pos);
    }
}
