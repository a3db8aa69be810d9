/*
 * Receives the outcomes of PasswordPromptController, with one method for each way the user answers
 * or leaves the prompt.
 */
package com.server.auditor.ssh.client.crypto.callbacks;

/**
 * What the user did in the account password prompt.
 */
public interface PasswordPromptCallback {
    /**
     * The prompt was closed with the back key.
     */
    void onClose();

    /**
     * The hashed password (for the login request) and the plain one (for the key stores).
     */
    void onPasswordEntered(String encryptionPassword, String hmacPassword);

    /**
     * Called for the prompt's Exit button.
     */
    void onExit();

    /**
     * Called for the prompt's Cancel button.
     */
    void onCancel();
}
