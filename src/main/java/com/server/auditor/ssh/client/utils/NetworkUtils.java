/*
 * Covers a connectivity check through ConnectivityManager, install and last-foreground times from
 * the package manager and the default preferences, and the "user@host:port" text of a connection.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.URI;

public final class NetworkUtils {

    /**
     * Default-preferences key of the time the app last came to the foreground, written by
     * ForegroundTracker.
     */
    static final String LAST_RESUME_TIME = "last_resume_time";

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and the absence of an active network both give false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * When the app was first installed, or null if the package manager does not know.
     */
    public static Long getInstallTime(Context context) {
        try {
            // Looks up the app's own package, so the catch only covers that package not being
            // found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * When the app last came to the foreground, or null if that was never recorded.
     */
    public static Long getLastResumeTime(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // contains is checked first, so a missing entry yields null instead of the 0 default,
        // which would read as the epoch.
        return preferences.contains(LAST_RESUME_TIME) ? preferences.getLong(LAST_RESUME_TIME, 0L) : null;
    }

    /**
     * The "user@host:port" form of a connection URI.
     */
    public static String getAddress(URI uri) {
        return buildAddress(uri.getHost(), uri.getUserInfo(), uri.getPort() < 0 ? null : uri.getPort());
    }

    /**
     * "user@host:port"; the user part is left out when empty and the port part when unknown.
     */
    public static String buildAddress(String host, String user, Integer port) {
        StringBuilder address = new StringBuilder();
        if (!TextUtils.isEmpty(user)) {
            address.append(user).append('@');
        }
        // A null host writes nothing, so buildAddress(null, "root", 22) gives "root@:22".
        address.append(host == null ? "" : host);
        if (port != null) {
            address.append(':').append(port);
        }
        return address.toString();
    }
}
