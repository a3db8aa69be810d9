/*
 * Validator that tests whether a private key string, combined with the public key and passphrase
 * fixed at construction, can be added as a JSch identity through the activity's canAddIdentity.
 */
package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.Validator;

final class KeyValidationCallback implements Validator {
    private final SshKeyManagerChangeActivity activity;
    private final String passphrase;
    private final byte[] publicKey;

    KeyValidationCallback(SshKeyManagerChangeActivity activity, byte[] publicKey, String passphrase) {
        this.activity = activity;
        this.publicKey = publicKey;
        this.passphrase = passphrase;
    }

    @Override
    public boolean isValid(Object value) {
        return activity.canAddIdentity(publicKey, passphrase, (String) value);
    }
}
