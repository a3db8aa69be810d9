/*
 * Reads the Android id and the app version once, at construction. The getters serve these with a
 * fixed type and the OS release read live.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.server.auditor.ssh.client.app.TermiusApplication;

/**
 * The device values RetrofitHelper sends as X-SA-DEVICE-* headers, read when the helper is built.
 */
public class MobileDeviceHelper {

    private final String token;
    private final String appVersion;

    public MobileDeviceHelper() {
        Context context = TermiusApplication.getAppContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android id becomes "", so getToken never returns null.
        token = androidId != null ? androidId : "";
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package falls through to the empty string below.
            version = null;
        }
        appVersion = version != null ? version : "";
    }

    public String getToken() {
        return token;
    }

    public String getOsVersion() {
        // Read on each call rather than stored.
        return Build.VERSION.RELEASE;
    }

    public String getType() {
        return "android";
    }

    public String getAppVersion() {
        return appVersion;
    }
}
