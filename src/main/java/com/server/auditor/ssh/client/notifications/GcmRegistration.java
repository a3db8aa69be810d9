/*
 * Gives fixed answers and keeps no state, so every call returns at once with the same result.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;

/**
 * A plain stand-in for the registration with Google's push service, which is not here: it
 * registers nothing and has no push token.
 */
public class GcmRegistration {

    /** Null: no token was ever received. */
    public String getPushToken() {
        return null;
    }

    /**
     * Returns at once; calling it any number of times changes nothing.
     */
    public void register(Activity activity) {
    }

    /** False: the push service is not available. */
    public boolean checkPlayServices(Activity activity) {
        return false;
    }
}
