/*
 * Keeps the SyncServiceHelper passed in when the main screen creates it, in a final field set once
 * by the constructor.
 */
package com.server.auditor.ssh.client.utils.data;

import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

/**
 * The main screen's handle on the account data, made over the sync service.
 */
public class UserDataHelper {

    private final SyncServiceHelper syncServiceHelper;

    public UserDataHelper(SyncServiceHelper syncServiceHelper) {
        this.syncServiceHelper = syncServiceHelper;
    }
}
