/*
 * A single pattern, compiled once when the class loads, backs isValidEmail.
 */
package com.server.auditor.ssh.client.utils;

import java.util.regex.Pattern;

public final class EmailUtils {

    /**
     * A local part of the usual unquoted characters, "@", then a domain of at least two
     * dot-separated labels that neither start nor end with a hyphen.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
                    + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?");

    private EmailUtils() {
    }

    public static boolean isValidEmail(String email) {
        // matches needs the whole string to fit, so surrounding spaces fail, and "a@b" fails
        // because its domain has no dot. Null returns false.
        return email != null && EMAIL.matcher(email).matches();
    }
}
