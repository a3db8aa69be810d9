/*
 * Both key types are read and written under their enum's preference name, so areKeysStored reports
 * true only after storeKey has run for each type. Presence is all it checks: any stored string
 * counts, even an empty one.
 */
package com.server.auditor.ssh.client.crypto;

import android.content.SharedPreferences;

/**
 * Keeps the two account keys derived from the password (the one that encrypts synced secrets and
 * the HMAC one) in the preferences, and tells whether both are there.
 */
public class KeyStorageChecker {

    public enum KeyType {
        ENCRIPTION("remote_secret_key"),
        HMAC("remote_hmac_secret_key");

        final String preferenceKey;

        KeyType(String preferenceKey) {
            this.preferenceKey = preferenceKey;
        }
    }

    private final SharedPreferences preferences;

    public KeyStorageChecker(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean areKeysStored() {
        for (KeyType type : KeyType.values()) {
            if (!preferences.contains(type.preferenceKey)) {
                return false;
            }
        }
        return true;
    }

    public void storeKey(KeyType type, String key) {
        // commit writes synchronously; KeyStoreTask calls this from its background thread, so the
        // wait is not on the main thread.
        preferences.edit().putString(type.preferenceKey, key).commit();
    }
}
