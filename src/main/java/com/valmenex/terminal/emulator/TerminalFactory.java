/*
 * Builds a TerminalEmulator with the given size and an empty byte array as its third argument. It
 * then applies the default colour scheme through restoreState before returning the emulator.
 */
package com.valmenex.terminal.emulator;

import com.valmenex.terminal.colors.ColorSchemes;

/**
 * Creates the emulator for a session's emulation, set up with the default colour scheme.
 */
public final class TerminalFactory {

    private TerminalFactory() {
    }

    /**
     * @param emulatorType the emulator family, "vt100" or "xterm"; both are served by the same
     *                     emulator, the differences lying in the keys the view sends
     */
    public static TerminalEmulator create(String emulatorType, int columns, int rows) {
        // Columns come before rows here, in the same order as create's own parameters.
        final TerminalEmulator emulator = new TerminalEmulator(columns, rows, new byte[0]);
        emulator.restoreState(ColorSchemes.getScheme(ColorSchemes.getDefaultColorScheme()));
        return emulator;
    }
}
