/*
 * Robolectric tests that CryptoHelper values round-trip across separate instances, with the key
 * kept in default preferences under LOCAL_KEY. Any value it cannot decrypt, whether altered, not
 * Base64, encrypted under a removed key or empty, reads back as an empty string.
 */
package com.server.auditor.ssh.client.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.preference.PreferenceManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void storedS3KeyDecryptsOnlyWithThisInstallsKey() {
        String stored = new CryptoHelper().encrypt("AKIAEXAMPLE");
        assertNotEquals("AKIAEXAMPLE", stored);
        // A second instance decrypts it, so the key lives outside the object.
        assertEquals("AKIAEXAMPLE", new CryptoHelper().decrypt(stored));

        byte[] tampered = Base64.decode(stored, Base64.NO_WRAP);
        // Flipping one bit of byte 20 of the decoded output is enough to make decryption give an
        // empty string.
        tampered[20] ^= 1;
        assertEquals("", new CryptoHelper().decrypt(Base64.encodeToString(tampered, Base64.NO_WRAP)));
        assertEquals("", new CryptoHelper().decrypt("not base64 at all"));

        // Another install: a new random key, so the old value no longer decrypts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove(CryptoHelper.LOCAL_KEY).commit();
        assertEquals("", new CryptoHelper().decrypt(stored));
    }

    @Test
    public void unsetPreferenceReadsBackEmpty() {
        CryptoHelper helper = new CryptoHelper();
        assertEquals("", helper.decrypt(""));
        assertEquals("", helper.decrypt(helper.encrypt("")));
    }
}
