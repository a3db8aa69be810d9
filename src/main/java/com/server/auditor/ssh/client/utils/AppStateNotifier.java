/*
 * Called as a screen stops. It asks the system for the importance of the app's process and, when
 * that is no longer foreground, starts PinCodeService with the background action.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;

import com.server.auditor.ssh.client.pincode.PinCodeService;

/**
 * Tells PinCodeService that the app went to the background when a screen stops and no screen of
 * the app is in front any more.
 */
public final class AppStateNotifier {

    private AppStateNotifier() {
    }

    public static void onActivityStopped(Activity activity) {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        // Only a non-foreground importance triggers the call. While another screen of the app is
        // still visible, the process stays foreground and nothing is started.
        if (state.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            Intent intent = new Intent(activity, PinCodeService.class);
            intent.setAction("back_service_action_goes_to_background");
            activity.startService(intent);
        }
    }
}
