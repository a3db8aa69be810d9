package com.server.auditor.ssh.client.ssh.terminal.tabs;

/**
 * A page of a tabbed panel in the terminal screen (a Fragment), titled by a string resource.
 */
public interface ListFragmentCallbacks {

    int getTitleResId();
}
