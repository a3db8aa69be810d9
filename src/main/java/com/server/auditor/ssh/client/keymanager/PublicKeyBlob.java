package com.server.auditor.ssh.client.keymanager;

import android.util.Base64;

import com.jcraft.jsch.KeyPair;

/**
 * A key pair's public key blob (SSH wire format) as the public key line.
 */
public final class PublicKeyBlob {

    private PublicKeyBlob() {
    }

    /** "TYPE BASE64-BLOB COMMENT" as authorized_keys holds it, or null when the pair has no blob (still encrypted). */
    public static String publicKey(KeyPair pair, String comment) {
        byte[] blob = pair.getPublicKeyBlob();
        if (blob == null) {
            return null;
        }
        return pair.getKeyTypeString() + " " + Base64.encodeToString(blob, Base64.NO_WRAP) + " " + comment;
    }
}
