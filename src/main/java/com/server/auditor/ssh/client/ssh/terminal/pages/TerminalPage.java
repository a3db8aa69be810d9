/*
 * The terminal screen makes four calls on the page: it reads a mode value, asks per key code
 * whether the page intercepts the key, and uses two event hooks.
 */
package com.server.auditor.ssh.client.ssh.terminal.pages;

/**
 * A page shown in place of a terminal: its terminal mode, the keys it takes for itself, and what
 * it does when the terminal is reset or Back is pressed.
 */
public interface TerminalPage {

    int getTerminalMode();

    boolean shouldInterceptKey(int keyCode);

    void onTerminalReset();

    void onTerminalBack();
}
