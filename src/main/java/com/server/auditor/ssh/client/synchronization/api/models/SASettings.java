/*
 * Copies one preference into a Gson body at construction, so a later change to the preference
 * needs a new instance.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;

/**
 * The account's mobile settings as sent to api/v3/setting/mobile/, read from the default
 * preferences when it is built.
 */
public class SASettings {

    @SerializedName("use_sync_keys_and_passwords")
    private boolean useSyncKeysAndPasswords;

    public SASettings(Context context) {
        // false when the preference was never set.
        useSyncKeysAndPasswords = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("use_sync_keys_and_passwords", false);
    }
}
