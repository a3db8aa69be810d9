/*
 * Each instance splits one 64-byte install key into two halves: the first 32 bytes key AES and the
 * last 32 key the HMAC. encrypt packs IV, cipher text and MAC into one Base64 string. decrypt
 * checks the MAC before it decrypts, and it turns every failure into an empty string rather than
 * an exception. Key creation is serialized across all instances by a static lock.
 */
package com.server.auditor.ssh.client.crypto;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.server.auditor.ssh.client.app.TermiusApplication;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values the app keeps on the device (the S3 keys) with this install's own key: AES-256
 * in CBC mode, then an HMAC-SHA256 over IV and cipher text. The key is made at random on first
 * use and kept in the app's private preferences, so a value only decrypts on the install that
 * encrypted it.
 */
public class CryptoHelper {

    static final String LOCAL_KEY = "local_crypto_key";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * 16 is the AES block size, so the IV is one block; 32 is the length of an HMAC-SHA256 tag.
     */
    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    private final byte[] encryptionKey;
    private final byte[] macKey;

    public CryptoHelper() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TermiusApplication.getAppContext());
        byte[] key = loadOrCreateKey(preferences);
        // The two roles never share key bytes: bytes 0-31 go to AES-256 and bytes 32-63 go to
        // HMAC.
        encryptionKey = Arrays.copyOfRange(key, 0, 32);
        macKey = Arrays.copyOfRange(key, 32, 64);
    }

    /**
     * Static and synchronized, so two helpers created at once on different threads can't each
     * generate and save a different key.
     */
    private static synchronized byte[] loadOrCreateKey(SharedPreferences preferences) {
        String stored = preferences.getString(LOCAL_KEY, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[64];
        new SecureRandom().nextBytes(key);
        // commit writes synchronously, so the key is on disk before any value is encrypted with
        // it.
        preferences.edit().putString(LOCAL_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
        return key;
    }

    /**
     * Base64 of IV, cipher text and MAC. Null and "" stay "", so an unset value reads back empty.
     */
    public String encrypt(String plainText) {
        if (plainText == null || plainText.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV for each call means the same text encrypts to a different string
            // every time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(UTF_8));

            // Example: "abc" is 3 bytes and is padded to one 16-byte block, so out is 16 + 16 + 32
            // = 64 bytes and the Base64 result is 88 characters.
            byte[] out = new byte[IV_LENGTH + cipherText.length + MAC_LENGTH];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
            // The MAC covers IV and cipher text together, which are the first IV_LENGTH +
            // cipherText.length bytes of out, and it is written into the last 32 bytes.
            System.arraycopy(mac(out, IV_LENGTH + cipherText.length), 0, out, IV_LENGTH + cipherText.length, MAC_LENGTH);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The plain text, or "" when the value is empty, malformed, or was not encrypted with this
     * install's key.
     */
    public String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // Whatever lies between the 16-byte IV and the 32-byte MAC is cipher text. An input of
            // 48 bytes or fewer has none, so it is rejected before any MAC work.
            int cipherLength = in.length - IV_LENGTH - MAC_LENGTH;
            if (cipherLength <= 0) {
                return "";
            }
            // The MAC is checked before decryption, so altered data or data from another install
            // never reaches the cipher; MessageDigest.isEqual compares the whole arrays.
            byte[] expectedMac = mac(in, IV_LENGTH + cipherLength);
            byte[] mac = Arrays.copyOfRange(in, IV_LENGTH + cipherLength, in.length);
            if (!MessageDigest.isEqual(expectedMac, mac)) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"),
                    new IvParameterSpec(in, 0, IV_LENGTH));
            // A length that isn't a multiple of 16, or bad padding, throws a
            // GeneralSecurityException, and that too ends as "".
            return new String(cipher.doFinal(in, IV_LENGTH, cipherLength), UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return "";
        }
    }

    /**
     * HMAC-SHA256 with the second half of the key over the first length bytes of data. encrypt and
     * decrypt share this routine, so both hash exactly the same range.
     */
    private byte[] mac(byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
