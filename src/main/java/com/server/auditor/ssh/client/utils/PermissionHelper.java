/*
 * The has-methods report the current grant. The request methods open the system dialog and return
 * at once. Storage can be requested from a fragment or an activity, location only from a fragment.
 */
package com.server.auditor.ssh.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * The runtime permissions the app asks for: external storage (key files, local terminals, SFTP)
 * and location (local network discovery). The answer comes back to the caller's
 * onRequestPermissionsResult with the request code given.
 */
public final class PermissionHelper {

    /**
     * Only the write permission is checked and requested; read access is never asked for
     * separately.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private PermissionHelper() {
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the fragment's own request, so the result reaches this fragment's callback and not its
     * activity's.
     */
    public static void requestStoragePermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{STORAGE}, requestCode);
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{STORAGE}, requestCode);
    }

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(new String[]{LOCATION}, requestCode);
    }
}
