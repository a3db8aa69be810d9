/*
 * Keeps the application context of whatever context it is given, so an activity passed in is not
 * held by this object.
 */
package com.server.auditor.ssh.client.core;

import android.content.Context;

/**
 * The login screens' handle on the stored account data.
 */
public class UserStorage {

    private final Context context;

    public UserStorage(Context context) {
        this.context = context.getApplicationContext();
    }
}
