/*
 * Keeps the SharedPreferences it is given for its whole lifetime; nothing is read or written when
 * it is constructed.
 */
package com.server.auditor.ssh.client.core;

import android.content.SharedPreferences;

/**
 * The login screens' handle on the app settings.
 */
public class SettingsStorage {

    private final SharedPreferences preferences;

    public SettingsStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
