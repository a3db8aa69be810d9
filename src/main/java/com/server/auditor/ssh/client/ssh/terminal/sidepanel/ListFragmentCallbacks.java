package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

/**
 * A page of the terminal screen's tabbed panels: its tab title and what the panel asks of it.
 */
public interface ListFragmentCallbacks {
    /** Whether the page's content can still scroll horizontally in the given direction. */
    boolean canScrollHorizontally(int direction);

    /** The string resource of the page's tab title. */
    int getTitleResId();

    /** Reloads the page's items. */
    void refresh();

    /** Drops the page's row selection. */
    void reset();
}
