/*
 * KeyStoreTask calls onKeyStored from onPostExecute, so the call comes on the main thread after
 * the key has been committed.
 */
package com.server.auditor.ssh.client.core.keys;

/**
 * Called once a key-store task has written its key.
 */
public interface KeyStoreListener {
    void onKeyStored();
}
