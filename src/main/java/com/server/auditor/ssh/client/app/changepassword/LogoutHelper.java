/*
 * Static utility with no instances; logout ends the session manager's sessions before the sync
 * helper's logout runs.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.app.Activity;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.session.SessionManager;

/**
 * Logs the account out of this device: the open sessions end and the account's key, state and
 * synced rows are forgotten.
 */
public final class LogoutHelper {

    private LogoutHelper() {
    }

    public static void logout(Activity activity) {
        SessionManager.getInstance().clearSession();
        AppComponent.getInstance().getSyncServiceHelper().logout();
    }
}
