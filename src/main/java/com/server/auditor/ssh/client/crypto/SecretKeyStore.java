/*
 * Thin front for KeyStoreTask: setTask must run first. Each store call passes the password and a
 * fixed salt, in the order the task reads them as params[0] and params[1].
 */
package com.server.auditor.ssh.client.crypto;

import com.server.auditor.ssh.client.crypto.tasks.KeyStoreTask;

/**
 * Starts the derivation of an account key from the password on the task it was given; the
 * encryption and the HMAC key are derived with different salts, so they differ.
 */
public class SecretKeyStore {

    private static final String ENCRYPTION_SALT = "account-encryption-key";
    private static final String HMAC_SALT = "account-hmac-key";

    private KeyStoreTask task;

    public void setTask(KeyStoreTask task) {
        this.task = task;
    }

    public void storeEncryptionKey(String password) {
        task.execute(password, ENCRYPTION_SALT);
    }

    public void storeHmacKey(String password) {
        task.execute(password, HMAC_SALT);
    }
}
