package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.widget.validation.Validator;

/**
 * Validator for the save check: canAddIdentityLogged with a fixed public key and passphrase. The
 * validated value is the private key text.
 */
final class PrivateKeyCheckCallback implements Validator {
    private final SshKeyManagerChangeActivity activity;
    private final String passphrase;
    private final byte[] publicKey;

    PrivateKeyCheckCallback(SshKeyManagerChangeActivity activity, byte[] publicKey, String passphrase) {
        this.activity = activity;
        this.publicKey = publicKey;
        this.passphrase = passphrase;
    }

    @Override
    public boolean isValid(Object value) {
        return activity.canAddIdentityLogged(publicKey, passphrase, (String) value);
    }
}
