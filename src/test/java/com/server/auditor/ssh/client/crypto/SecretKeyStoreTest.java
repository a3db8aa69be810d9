/*
 * Robolectric test of storing both account keys. Two SecretKeyStore objects, each given a
 * KeyStoreTask for one key type, share one KeyStorageChecker over the default preferences and one
 * counter that each task's done callback increments. Both keys are derived from one password, the
 * test polls until both callbacks have run, and then it checks the stored values.
 */
package com.server.auditor.ssh.client.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.crypto.tasks.KeyStoreTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SecretKeyStoreTest {

    /**
     * The relogin path of the main activity: both keys are derived from the password, and the
     * shared checker reports them stored once both tasks are done.
     */
    @Test
    public void bothAccountKeysAreDerivedAndStored() throws InterruptedException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        KeyStorageChecker checker = new KeyStorageChecker(preferences);
        AtomicInteger storedCalls = new AtomicInteger();

        SecretKeyStore encryptionStore = new SecretKeyStore();
        SecretKeyStore hmacStore = new SecretKeyStore();
        encryptionStore.setTask(new KeyStoreTask(KeyStorageChecker.KeyType.ENCRIPTION, checker, storedCalls::incrementAndGet));
        hmacStore.setTask(new KeyStoreTask(KeyStorageChecker.KeyType.HMAC, checker, storedCalls::incrementAndGet));
        assertFalse(checker.areKeysStored());

        encryptionStore.storeEncryptionKey("correct horse");
        hmacStore.storeHmacKey("correct horse");
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each time so
        // callbacks posted there can run; it stops as soon as both have.
        for (int i = 0; i < 200 && storedCalls.get() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, storedCalls.get());
        // Only after both tasks finish does the checker report the keys stored.
        assertTrue(checker.areKeysStored());
        String encryptionKey = preferences.getString("remote_secret_key", null);
        String hmacKey = preferences.getString("remote_hmac_secret_key", null);
        // 44 characters is what padded Base64 gives for 31 to 33 bytes, e.g. 32 bytes: 4 × ceil(32
        // / 3) = 44.
        assertEquals(44, encryptionKey.length());
        // The same password yields different encryption and HMAC keys.
        assertNotEquals(encryptionKey, hmacKey);
    }
}
