/*
 * Maps a scheme name to a freshly built ColorScheme, each from its own 16 base colours and its
 * default foreground, bold foreground, background and cursor colours. schemeNames lists the names
 * getScheme recognises, with the default first.
 */
package com.valmenex.terminal.colors;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

/**
 * The built-in colour schemes, looked up by name.
 */
public final class ColorSchemes {

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws while set would change an
     * entry.
     */
    public static final List<String> schemeNames = Arrays.asList("Default", "Light", "Solarized Dark");

    private ColorSchemes() {
    }

    public static String getDefaultColorScheme() {
        // Index 0 is "Default", the same scheme that getScheme returns for unknown names.
        return schemeNames.get(0);
    }

    /** A new instance of the named scheme; an unknown name gives the default scheme. */
    public static ColorScheme getScheme(String name) {
        // The literal is the receiver of equals, so a null name falls through to the default
        // scheme instead of throwing.
        if ("Light".equals(name)) {
            return new ColorScheme("Light", new int[] {
                    0xff000000, 0xffc91b00, 0xff00a600, 0xffa68a00, 0xff0225c7, 0xffa52aa5, 0xff00a6b2, 0xffbfbfbf,
                    0xff686868, 0xffff6e67, 0xff3fb93f, 0xffc4a500, 0xff6871ff, 0xffff77ff, 0xff35b5c6, 0xffffffff},
                    Color.BLACK, Color.BLACK, Color.WHITE, 0xff808080);
        }
        if ("Solarized Dark".equals(name)) {
            return new ColorScheme("Solarized Dark", new int[] {
                    0xff073642, 0xffdc322f, 0xff859900, 0xffb58900, 0xff268bd2, 0xffd33682, 0xff2aa198, 0xffeee8d5,
                    0xff002b36, 0xffcb4b16, 0xff586e75, 0xff657b83, 0xff839496, 0xff6c71c4, 0xff93a1a1, 0xfffdf6e3},
                    0xff839496, 0xff93a1a1, 0xff002b36, 0xff93a1a1);
        }
        // Every call builds a new instance, so setColor on one returned scheme leaves later ones
        // untouched.
        return new ColorScheme("Default", new int[] {
                0xff000000, 0xffcd0000, 0xff00cd00, 0xffcdcd00, 0xff0000ee, 0xffcd00cd, 0xff00cdcd, 0xffe5e5e5,
                0xff7f7f7f, 0xffff0000, 0xff00ff00, 0xffffff00, 0xff5c5cff, 0xffff00ff, 0xff00ffff, 0xffffffff},
                0xffe5e5e5, Color.WHITE, Color.BLACK, 0xff00cd00);
    }
}
