/*
 * Started with an intent, it sets one preference flag when the app lock is on and then stops
 * itself. It keeps nothing between starts and cannot be bound.
 */
package com.server.auditor.ssh.client.pincode;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.server.auditor.ssh.client.app.AppComponent;

/**
 * Told by the main screen that the app went to the background (action
 * "back_service_action_goes_to_background"): with the app lock on, the app is marked locked, and
 * the next screen that comes up asks for the device's screen lock (SshBaseFragmentActivity).
 */
public class PinCodeService extends Service {

    public static final String APP_LOCKED = "app_locked";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        // A null intent or any other action only stops the service. The flag is only ever set to
        // true here, never cleared.
        if (intent != null && "back_service_action_goes_to_background".equals(intent.getAction())
                && preferences.getBoolean("app_lock", false)) {
            preferences.edit().putBoolean(APP_LOCKED, true).apply();
        }
        // stopSelf(startId) stops the service only if no later start has come in. START_NOT_STICKY
        // keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
