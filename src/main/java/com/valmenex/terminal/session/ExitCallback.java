/*
 * Single-method callback that hands a string from the session back to its owner.
 */
package com.valmenex.terminal.session;

/**
 * Receives the text the remote end hands back through the terminal (for example the output a
 * startup snippet reports).
 */
public interface ExitCallback {

    void onPendingText(String text);
}
