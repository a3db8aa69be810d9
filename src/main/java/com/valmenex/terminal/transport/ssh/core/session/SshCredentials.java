/*
 * Base class for the prompt side of a login. Subclasses show prompts through the request methods,
 * and answers come back through setConfirmation and setResponse, where the getters read them. A
 * single response field serves the password, passphrase and keyboard-interactive getters alike, so
 * each answer must be read before the next prompt stores another.
 */
package com.valmenex.terminal.transport.ssh.core.session;

import com.valmenex.terminal.transport.ssh.HostAppModel;
import com.valmenex.terminal.transport.ssh.core.listener.SessionListener;

/**
 * The prompt side of an SSH login. A request* method that returns true has shown a prompt: the
 * JSch thread then waits until the answer is stored (setConfirmation, setResponse) and the session
 * listener's pause() releases it. Returning false refuses the prompt.
 */
public abstract class SshCredentials {

    /**
     * Releases the waiting JSch thread (pause) or clears the answers (resume).
     */
    protected SessionListener sessionListener;

    /**
     * The jump host the prompts are about, or null for the target host.
     */
    protected HostAppModel hostModel;

    protected boolean paused;

    /**
     * Null means no answer yet, and isAccepted counts that as a refusal.
     */
    private Boolean confirmation;
    /**
     * Shared by getPassword, getPassphrase and getKeyboardInteractiveResponse, which all return it
     * unchanged.
     */
    private String response;

    public abstract boolean requestYesNo(String message);

    public abstract boolean requestPassword(String message);

    public abstract boolean requestPassphrase(String message);

    public abstract boolean requestKeyboardInteractive(String prompt);

    public abstract void displayMessage(String message);

    public final void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public final void setHostModel(HostAppModel hostModel) {
        this.hostModel = hostModel;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * @param confirmation the user's answer, or null for none yet
     */
    public final void setConfirmation(Boolean confirmation) {
        this.confirmation = confirmation;
    }

    public final boolean isAccepted() {
        // Null-safe unboxing: null and false both give false.
        return confirmation != null && confirmation;
    }

    public final void setResponse(String response) {
        this.response = response;
    }

    public final String getPassword() {
        return response;
    }

    public final String getPassphrase() {
        return response;
    }

    public final String getKeyboardInteractiveResponse() {
        return response;
    }
}
