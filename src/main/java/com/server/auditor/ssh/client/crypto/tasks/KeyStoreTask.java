/*
 * One task derives and stores one key: the caller picks the key type at construction and passes
 * the password and salt to execute. doInBackground computes PBKDF2 with HMAC-SHA1 and commits the
 * Base64 result through KeyStorageChecker off the main thread. onPostExecute then notifies the
 * listener on the main thread.
 */
package com.server.auditor.ssh.client.crypto.tasks;

import android.os.AsyncTask;
import android.util.Base64;

import com.server.auditor.ssh.client.core.keys.KeyStoreListener;
import com.server.auditor.ssh.client.crypto.KeyStorageChecker;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives one account key from the password and salt it is run with (PBKDF2, off the main
 * thread), stores it as its key type, then tells the listener.
 */
public class KeyStoreTask extends AsyncTask<String, Void, Void> {

    private static final int ITERATIONS = 10000;
    /**
     * 256 bits give a 32-byte key, which Base64 turns into a 44-character string.
     */
    private static final int KEY_BITS = 256;

    private final KeyStorageChecker.KeyType type;
    private final KeyStorageChecker storage;
    private final KeyStoreListener listener;

    public KeyStoreTask(KeyStorageChecker.KeyType type, KeyStorageChecker storage, KeyStoreListener listener) {
        this.type = type;
        this.storage = storage;
        this.listener = listener;
    }

    /**
     * params[0] is the password, params[1] the salt.
     */
    @Override
    protected Void doInBackground(String... params) {
        try {
            // The salt is the UTF-8 bytes of the given string, so the same password with two
            // different salts yields unrelated keys.
            PBEKeySpec spec = new PBEKeySpec(params[0].toCharArray(), params[1].getBytes(Charset.forName("UTF-8")), ITERATIONS, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            storage.storeKey(type, Base64.encodeToString(key, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // If this throws, onPostExecute never runs, so the listener is not called.
            throw new IllegalStateException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onKeyStored();
    }
}
