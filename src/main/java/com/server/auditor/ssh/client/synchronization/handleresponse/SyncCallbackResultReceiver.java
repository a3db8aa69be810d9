/*
 * One callback carries every sync result, so the receiver tells calls apart by the bundle alone.
 */
package com.server.auditor.ssh.client.synchronization.handleresponse;

import android.os.Bundle;

/**
 * Gets the results of the sync service calls: the HTTP status and a bundle whose "bundle_action"
 * names the call.
 */
public interface SyncCallbackResultReceiver {
    void onServiceCallback(int resultCode, Bundle resultData);
}
