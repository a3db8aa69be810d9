/*
 * Two-call handle, pause and resume, that SshCredentials holds to drive the waiting login thread.
 */
package com.valmenex.terminal.transport.ssh.core.listener;

/**
 * Lets the prompt side release a JSch thread waiting for an answer (pause) and clear the answers
 * before the next prompt (resume).
 */
public interface SessionListener {

    void pause();

    void resume();
}
