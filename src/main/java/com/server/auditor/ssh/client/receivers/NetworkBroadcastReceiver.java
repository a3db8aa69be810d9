/*
 * Turns connectivity broadcasts into calls on one listener, checking availability anew on each
 * broadcast instead of reading the intent.
 */
package com.server.auditor.ssh.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.server.auditor.ssh.client.listeners.NetworkStateListener;
import com.server.auditor.ssh.client.utils.NetworkUtils;

/**
 * Hears the device's connectivity changes and tells its listener whether a network is there.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

    private NetworkStateListener listener;

    public void setListener(NetworkStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // setListener must be called before the first broadcast arrives, since listener is used
        // without a null check; repeated broadcasts give repeated calls.
        if (NetworkUtils.isNetworkAvailable(context)) {
            listener.onNetworkAvailable();
        } else {
            listener.onNetworkLost();
        }
    }
}
