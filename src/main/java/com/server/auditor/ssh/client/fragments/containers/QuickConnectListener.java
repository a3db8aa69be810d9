/*
 * A callback with a single method, so a lambda can implement it.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.view.View;

/**
 * Opens quick connect from a screen's quick-connect bar (the view the screen animates from).
 */
public interface QuickConnectListener {
    void onQuickConnect(View view);
}
