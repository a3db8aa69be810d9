/*
 * Pairs each system with a case-insensitive regular expression, compiled once when the enum loads,
 * which matches tests against a whole string.
 */
package com.valmenex.terminal.transport.core.types;

import java.util.regex.Pattern;

/**
 * Operating system of the remote end, recognised from uname output or the NAME field of
 * os-release. Unknown matches anything, so it stays last.
 */
public enum OsType {
    Android("android"),
    Ubuntu("ubuntu.*"),
    Debian("debian.*"),
    Raspbian("raspbian.*"),
    CentOS("centos.*"),
    Fedora("fedora.*"),
    RedHat("red ?hat.*"),
    FreeBSD("freebsd"),
    MacOS("darwin"),
    Linux("linux"),
    Unknown(".*");

    private final Pattern pattern;

    OsType(String regex) {
        pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /**
     * True when the whole text is this system's name, e.g. "Darwin" for MacOS or
     * "Debian GNU/Linux" for Debian.
     */
    public boolean matches(String text) {
        // matches() needs the whole text: "Ubuntu Server" matches Ubuntu through ".*", but
        // patterns without ".*", such as "linux", fail on any extra text, including a trailing
        // newline.
        return pattern.matcher(text).matches();
    }
}
