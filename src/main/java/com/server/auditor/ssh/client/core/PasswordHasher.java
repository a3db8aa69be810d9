/*
 * Turns a password into a fixed 64-character hex string: its UTF-8 bytes, one SHA-256 digest, then
 * two hex digits for each of the 32 digest bytes.
 */
package com.server.auditor.ssh.client.core;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The form in which the account password is sent to the server: never the password itself, but
 * its SHA-256 digest as lowercase hex.
 */
public final class PasswordHasher {

    private PasswordHasher() {
    }

    public static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned, so a byte of -1 prints as "ff" rather
                // than a sign-extended value, and %02x pads 10 to "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Unchecked, so callers need no try block; SHA-256 is one of the algorithms every Java
            // platform must provide.
            throw new IllegalStateException(e);
        }
    }
}
