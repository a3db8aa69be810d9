/*
 * Each constant carries two strings: the TERM value, as in "xterm-256color", and a shorter
 * emulator family name.
 */
package com.valmenex.terminal.transport.core.types;

/**
 * Terminal emulation of a session: the TERM name sent to the remote end and the emulator family
 * that interprets its output.
 */
public enum TerminalSessionType {
    VT100("vt100", "vt100"),
    /**
     * The emulator family drops the colour suffix from the TERM value.
     */
    XTERM("xterm-256color", "xterm");

    private final String terminalType;
    private final String emulatorType;

    TerminalSessionType(String terminalType, String emulatorType) {
        this.terminalType = terminalType;
        this.emulatorType = emulatorType;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public String getEmulatorType() {
        return emulatorType;
    }
}
