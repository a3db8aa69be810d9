/*
 * A lazy singleton: the first call creates the registration, and later calls return that same
 * object.
 */
package com.server.auditor.ssh.client.notifications;

import android.content.Context;

/**
 * Hands out the app's one push registration.
 */
public final class PushNotifications {

    private static GcmRegistration instance;

    private PushNotifications() {
    }

    /**
     * Synchronized so that two threads calling at once cannot create two registrations.
     */
    public static synchronized GcmRegistration getInstance(Context context) {
        if (instance == null) {
            instance = new GcmRegistration();
        }
        return instance;
    }
}
