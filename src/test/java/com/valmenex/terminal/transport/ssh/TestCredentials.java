/*
 * Gives the SSH transport tests an SshCredentials with a host-key answer fixed at construction.
 * SshSessionTransportTest passes true so the fresh test server's key is accepted.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.transport.ssh.core.session.SshCredentials;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers host-key questions the way the prompt screen does: stores the answer, then releases the
 * waiting JSch thread through the session listener. Password prompts are refused.
 */
public class TestCredentials extends SshCredentials {

    /**
     * Copy-on-write because questions are added on the connecting thread while a test may read the
     * list on its own.
     */
    public final List<String> questions = new CopyOnWriteArrayList<>();
    private final boolean acceptHostKey;

    public TestCredentials(boolean acceptHostKey) {
        this.acceptHostKey = acceptHostKey;
    }

    @Override
    public boolean requestYesNo(String message) {
        questions.add(message);
        // The answer is set and the listener released from a new thread, not before returning. The
        // caller therefore gets true first and is let go afterwards, as with the prompt screen.
        new Thread(() -> {
            setConfirmation(acceptHostKey);
            sessionListener.pause();
        }).start();
        return true;
    }

    @Override
    public boolean requestPassword(String message) {
        return false;
    }

    @Override
    public boolean requestPassphrase(String message) {
        return false;
    }

    @Override
    public boolean requestKeyboardInteractive(String prompt) {
        return false;
    }

    @Override
    public void displayMessage(String message) {
    }
}
