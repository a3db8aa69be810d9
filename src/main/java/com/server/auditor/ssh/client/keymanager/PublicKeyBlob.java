package com.server.auditor.ssh.client.keymanager;

import android.util.Base64;

import com.jcraft.jsch.KeyPair;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * What a key pair's public key blob (SSH wire format: length-prefixed strings and integers) tells:
 * the public key line.
 */
public final class PublicKeyBlob {

    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    private PublicKeyBlob() {
    }

    /** "TYPE BASE64-BLOB COMMENT" as authorized_keys holds it, or null when the pair has no blob (still encrypted). */
    public static String publicKey(KeyPair pair, String comment) {
        byte[] blob = pair.getPublicKeyBlob();
        if (blob == null) {
            return null;
        }
        String type = new String(field(ByteBuffer.wrap(blob)), US_ASCII);
        return type + " " + Base64.encodeToString(blob, Base64.NO_WRAP) + " " + comment;
    }

    private static byte[] field(ByteBuffer buffer) {
        byte[] value = new byte[buffer.getInt()];
        buffer.get(value);
        return value;
    }
}
