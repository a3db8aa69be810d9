package com.server.auditor.ssh.client.keymanager.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * The key files the last key search found on the device's storage, kept so a second search does
 * not walk the storage again until the cache is cleared.
 */
public final class KeyCache {

    private static List<String> keyFiles;

    private KeyCache() {
    }

    /** The cached paths, or null when nothing is cached. */
    public static synchronized List<String> get() {
        return keyFiles == null ? null : new ArrayList<>(keyFiles);
    }

    public static synchronized void put(List<String> files) {
        keyFiles = new ArrayList<>(files);
    }

    public static synchronized void clear() {
        keyFiles = null;
    }
}
