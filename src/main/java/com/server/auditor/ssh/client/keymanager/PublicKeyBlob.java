package com.server.auditor.ssh.client.keymanager;

import android.util.Base64;

import com.jcraft.jsch.KeyPair;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * What a key pair's public key blob (SSH wire format: length-prefixed strings and integers) tells:
 * the public key line and the key's size.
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

    /**
     * Bits of the RSA modulus (the blob's third field), of the DSA prime p (its second) or of the
     * ECDSA curve named in its second ("nistp256"); -1 without a blob.
     */
    public static int keySize(KeyPair pair) {
        byte[] blob = pair.getPublicKeyBlob();
        if (blob == null) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.wrap(blob);
        String type = new String(field(buffer), US_ASCII);
        byte[] second = field(buffer);
        if (type.equals("ssh-rsa")) {
            return new BigInteger(field(buffer)).bitLength();
        } else if (type.equals("ssh-dss")) {
            return new BigInteger(second).bitLength();
        }
        String curve = new String(second, US_ASCII);
        return Integer.parseInt(curve.substring("nistp".length()));
    }

    private static byte[] field(ByteBuffer buffer) {
        byte[] value = new byte[buffer.getInt()];
        buffer.get(value);
        return value;
    }
}
