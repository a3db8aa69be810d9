package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;

/**
 * Saves the key over the one with the same label once the duplicate dialog is confirmed.
 */
final class SaveConfirmationListener implements DialogInterface.OnClickListener {
    private final SshKeyManagerChangeActivity activity;
    private final String label;
    private final String publicKey;
    private final String privateKey;
    private final String passphrase;

    SaveConfirmationListener(SshKeyManagerChangeActivity activity, String label, String publicKey,
                             String privateKey, String passphrase) {
        this.activity = activity;
        this.label = label;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onOverwriteConfirmed(label, publicKey, privateKey, passphrase, dialog, which);
    }
}
