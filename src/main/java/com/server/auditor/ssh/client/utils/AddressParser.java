/*
 * Checks addresses and builds ssh URIs from them. A colon or an opening bracket selects the IPv6
 * rules; anything else goes through the host-name rules, which pass all-digit names to the IPv4
 * check. The IPv6 check reuses the same IPv4 check for a dotted tail.
 */
package com.server.auditor.ssh.client.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The address rules of the host and port-forwarding editors: a host name, an IPv4 address or an
 * IPv6 address (with or without brackets).
 */
public final class AddressParser {

    private AddressParser() {
    }

    public static boolean isValidAddress(String address) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        // Any colon selects IPv6, so text with a port such as "example.com:22" is rejected rather
        // than split.
        if (address.indexOf(':') >= 0 || address.startsWith("[")) {
            return isIpv6(stripBrackets(address));
        }
        return isHostname(address);
    }

    /**
     * An ssh:// URI for the user, address and port, or null when the address is not valid.
     */
    public static URI buildUri(String user, String address, int port) {
        if (!isValidAddress(address)) {
            return null;
        }
        // IPv6 literals get brackets back, so "[::1]" and "::1" both become "[::1]". A valid
        // address that starts with a bracket always contains a colon.
        String host = address.indexOf(':') >= 0 ? "[" + stripBrackets(address) + "]" : address;
        try {
            return new URI("ssh", user, host, port, null, null, null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static String stripBrackets(String address) {
        if (address.length() >= 2 && address.startsWith("[") && address.endsWith("]")) {
            return address.substring(1, address.length() - 1);
        }
        return address;
    }

    /**
     * Labels of letters, digits and inner hyphens, 1 to 63 characters each, 253 in all; one
     * trailing dot is allowed. A name made of digits and dots only must be a valid IPv4 address.
     */
    private static boolean isHostname(String name) {
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.isEmpty() || name.length() > 253) {
            return false;
        }
        // The -1 limit keeps trailing empty labels. "a.." loses one dot, and "a." then splits to
        // ["a", ""], which fails the pattern.
        String[] labels = name.split("\\.", -1);
        boolean numeric = true;
        for (String label : labels) {
            if (!label.matches("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) {
                return false;
            }
            numeric &= label.matches("[0-9]+");
        }
        return !numeric || isIpv4(labels);
    }

    private static boolean isIpv4(String[] parts) {
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // Each part must have one to three digits and be at most 255: "01" passes, "0001" and
            // "256" fail.
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Eight groups of 1 to 4 hex digits, with at most one "::" standing for one or more zero
     * groups; the last group may be an IPv4 address, which counts as two.
     */
    private static boolean isIpv6(String address) {
        int doubleColon = address.indexOf("::");
        if (doubleColon >= 0 && address.indexOf("::", doubleColon + 1) >= 0) {
            return false;
        }
        // The "::" collapses to one colon, so "fe80::1" splits into two groups; the zero groups it
        // stands for are not counted.
        String groupsText = doubleColon >= 0
                ? address.substring(0, doubleColon) + ":" + address.substring(doubleColon + 2)
                : address;
        int groups = 0;
        String[] parts = groupsText.split(":", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // An empty part is skipped only where "::" left it: at the start ("::1" gives ["",
            // "1"]), at the end ("1::"), or when just two parts remain.
            if (part.isEmpty() && doubleColon >= 0
                    && (i == 0 && doubleColon == 0 || i == parts.length - 1 && doubleColon == address.length() - 2
                        || parts.length == 2)) {
                continue;
            }
            if (i == parts.length - 1 && part.indexOf('.') >= 0) {
                if (!isIpv4(part.split("\\.", -1))) {
                    return false;
                }
                groups += 2;
            } else if (part.matches("[0-9A-Fa-f]{1,4}")) {
                groups++;
            } else {
                return false;
            }
        }
        // With "::" there must be room for at least one zero group, so fewer than 8 groups;
        // without it, exactly 8 are needed.
        return doubleColon >= 0 ? groups < 8 : groups == 8;
    }
}
