/*
 * Infers the remote OS and shell from command output by pattern matching. detectSessionType first
 * matches the whole trimmed output against each OsType, then falls back to the NAME value of
 * os-release style text. detectShell looks for a shell path, and splitLines returns the non-empty
 * trimmed lines.
 */
package com.valmenex.terminal.util;

import android.text.TextUtils;

import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.ssh.core.types.ShellType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutputParser {
    public static OsType detectSessionType(String output) {
        if (!TextUtils.isEmpty(output)) {
            // Trim whitespaces
            output = output.trim();
            // First we trying to check for particular types
            for(OsType type : OsType.values()) {
                if (type.matches(output) == true && type != OsType.Unknown)
                    return type;
            }
            // Otherwise look at the NAME field of the os-release output
            String name = parseOsName(splitOsRelease(output));

            if (name != null) {
                for (OsType type : OsType.values()) {
                    if (type.matches(name) == true)
                        return type;
                }
            }
        }

        return OsType.Unknown;
    }

    /**
     * Quotes are stripped and each entry is split on '=', and only entries with exactly one '='
     * are kept. For NAME="Foo" ID="foo" the split gives NAME="Foo and ID="foo", which yields NAME
     * -> Foo. Returns null when no NAME is present.
     */
    private static String parseOsName(String[] output) {
        HashMap<String, String> vars = new HashMap<String, String>();

        for (int i = 0; i < output.length; i++) {
            output[i] = output[i].replaceAll("\"", "");
            String [] var = output[i].split("=");
            if (var.length == 2) vars.put(var[0], var[1]);
        }

        return vars.get("NAME");
    }

    public static ShellType detectShell(String output) {
        if (!TextUtils.isEmpty(output)) {
            output = output.replaceAll("\\s", "");
            // Group 1 is the whole alternation and groups 2 to 5 are the four shells, so group i
            // maps to ShellType ordinal i-2, and that enum's order must match. The leading greedy
            // .* makes the last matching path in the output win.
            Pattern pattern = Pattern.compile("(?i).*((/bash)|(/zsh)|(/ksh)|(/sh)).*");
            Matcher matcher = pattern.matcher(output);

            if (!matcher.matches()) return ShellType.unknown;

            for (int i = 2; i <= matcher.groupCount(); i++) {
                if (matcher.group(i) != null && matcher.group(i).length() != 0) {
                    return ShellType.values()[i-2];
                }
            }
        }

        return ShellType.unknown;
    }

    public static List<String> splitLines(String output) {
        String[] lines = output.split("\\r?\\n");
        List<String> result = new ArrayList<String>(lines.length);
        // Walks backwards, so the list holds the last line first.
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (!TextUtils.isEmpty(line)) {
                result.add(line);
            }
        }
        return result;
    }

    private static String[] splitOsRelease(String output) {
        output = output.replaceAll("Linux\n", "");
        return output.split("\" ");
    }
}
