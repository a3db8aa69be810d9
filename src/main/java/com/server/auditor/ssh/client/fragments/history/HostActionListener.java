/*
 * Turns history actions into app calls. onConnect loads the stored host for the entry and starts a
 * connection from the given activity, onDetails forwards to the HostEventListener, and onClear
 * wipes the history from the database.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.app.Activity;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.listeners.HostEventListener;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;

/**
 * What the history list does with its entries: connects a host again, opens an entry's details
 * and clears the history, telling the callback that the hosts changed.
 */
public class HostActionListener {

    /** Told that the hosts' history changed (hostId null: any host). */
    public interface Callback {
        void onResult(Long hostId);
    }

    private final Activity activity;
    private final HostEventListener hostEventListener;
    private final Callback callback;

    public HostActionListener(Activity activity, HostEventListener hostEventListener, Callback callback) {
        this.activity = activity;
        this.hostEventListener = hostEventListener;
        this.callback = callback;
    }

    /** Connects the saved host of the entry, with its group's settings. */
    public void onConnect(UsedHost usedHost) {
        // The entry's id is used to load the full host from the hosts database before connecting.
        ConnectionLauncher.connect(activity, AppComponent.getInstance().getHostsDBAdapter()
                .getApplicationModel(usedHost.getId()));
    }

    public void onDetails(UsedHost usedHost) {
        hostEventListener.onUsedHostClicked(usedHost);
    }

    public void onClear() {
        AppComponent.getInstance().getHostsDBAdapter().clearHistory();
        // Called after the database is cleared, with null because every host's history changed.
        callback.onResult(null);
    }
}
