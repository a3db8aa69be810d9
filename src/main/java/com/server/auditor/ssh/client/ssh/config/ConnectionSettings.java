/*
 * Reads SSH connection options from SharedPreferences once, in the constructor, into plain fields.
 * The keep-alive interval, keep-alive max count, compression level and connection timeout are
 * stored as strings and parsed to ints. Two boolean permissions are read directly. Each numeric
 * field gets its default before parsing, so a stored string that fails to parse leaves the default
 * in place. The permissions can be changed later through their setters. TerminalSettings extends
 * this class and runs this constructor first.
 */
package com.server.auditor.ssh.client.ssh.config;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppSettings;

public class ConnectionSettings {
    private int keepAliveInterval;
    private int keepAliveMaxCount;
    private int compressionLevel;
    private int connectionTimeout;
    private boolean parseHistoryPermission;
    private boolean hostOsPermission;

    /**
     * The defaults set here must match the string defaults passed to getString below. For example,
     * a stored keep_alive_interval of "abc" fails to parse and the field stays 60, and an absent
     * key parses the default "60" to the same value.
     */
    public ConnectionSettings(SharedPreferences prefs) {
        keepAliveInterval = 60;
        keepAliveMaxCount = 1;
        connectionTimeout = 60;
        compressionLevel = 0;
        String keepAliveMaxCountPrefDefValue = String.valueOf(1);
        String keepAliveMaxCountPref = prefs.getString("keep_alive_max_count", keepAliveMaxCountPrefDefValue);
        String connectionTimeoutPrefDefValue = String.valueOf(60);
        String connectionTimeoutPref = prefs.getString("ssh_connection_timeout", connectionTimeoutPrefDefValue);
        String compressionLevelPrefDefValue = String.valueOf(0);
        String compressionLevelPref = prefs.getString("compression_level_new", compressionLevelPrefDefValue);
        String keepAliveIntervalPrefDefValue = String.valueOf(60);
        String keepAliveIntervalPref = prefs.getString("keep_alive_interval", keepAliveIntervalPrefDefValue);
        setHostOsPermission(prefs
                .getBoolean("host_os_permission", true));
        // History parsing is on only if the preference allows it and AppSettings reports parsing
        // as available; if either is false, the result is false.
        setParseHistoryPermission(prefs
                .getBoolean("parse_history_permission", true) && AppSettings.getInstance().isHistoryParsingAvailable());
        try {
            this.compressionLevel = Integer.parseInt(compressionLevelPref);
        } catch (NumberFormatException ignored) {
        }
        try {
            this.keepAliveInterval = Integer.parseInt(keepAliveIntervalPref);
        } catch (NumberFormatException ignored) {
        }
        try {
            this.keepAliveMaxCount = Integer.parseInt(keepAliveMaxCountPref);
        } catch (NumberFormatException ignored) {
        }
        try {
            this.connectionTimeout = Integer.parseInt(connectionTimeoutPref);
        } catch (NumberFormatException ignored) {
        }
    }


    public void setParseHistoryPermission(boolean parseHistoryPermission) {
        this.parseHistoryPermission = parseHistoryPermission;
    }

    public void setHostOsPermission(boolean hostOsPermission) {
        this.hostOsPermission = hostOsPermission;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public int getKeepAliveMaxCount() {
        return keepAliveMaxCount;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public boolean isParseHistoryPermission() {
        return parseHistoryPermission;
    }

    public boolean isHostOsPermission() {
        return hostOsPermission;
    }
}
