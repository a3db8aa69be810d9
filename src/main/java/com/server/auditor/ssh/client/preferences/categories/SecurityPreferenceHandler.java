/*
 * The click never changes the checkbox by itself. The listener always refuses the change and asks
 * for confirmation, and only a confirmed result flips the box.
 */
package com.server.auditor.ssh.client.preferences.categories;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.preferences.AbstractPreferenceHandler;

/**
 * The security category: the app lock (a pro feature), which asks for the device's own screen
 * lock (the app has no PIN screen). Turning it on or off is confirmed on the system's screen lock
 * screen, started through the ActivityLauncher; its result comes back to onActivityResult.
 */
public class SecurityPreferenceHandler extends AbstractPreferenceHandler {

    /** Starts a screen whose result comes back to onActivityResult. */
    public interface ActivityLauncher {
        void startForResult(Intent intent, int requestCode);
    }

    /**
     * The request code carries the wanted state: a confirmed TURN_ON checks the box, and a
     * confirmed TURN_OFF unchecks it.
     */
    private static final int TURN_ON = 1001;
    private static final int TURN_OFF = 1002;

    private ActivityLauncher launcher;
    private CheckBoxPreference appLock;

    public SecurityPreferenceHandler(Context context, PreferenceCategory category) {
        super(context, category);
    }

    public void setActivityLauncher(ActivityLauncher launcher) {
        this.launcher = launcher;
    }

    @Override
    protected void init() {
        appLock = (CheckBoxPreference) findPreference(R.string.settings_key_app_lock);
        // init must run before onActivityResult, because it assigns appLock.
        appLock.setOnPreferenceChangeListener((preference, value) -> {
            // Without premium the billing screen opens and the box stays as it was.
            if (!AppSettings.getInstance().isPremium()) {
                openBilling();
                return false;
            }
            // KeyguardManager returns null when the device has no secure screen lock, so there is
            // nothing to confirm with.
            Intent confirm = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
                    .createConfirmDeviceCredentialIntent(null, null);
            if (confirm == null) {
                Toast.makeText(context, R.string.settings_no_screen_lock, Toast.LENGTH_LONG).show();
            } else {
                // value is the state asked for, so ticking the box asks for TURN_ON. The launcher
                // must be set before this point is reached.
                launcher.startForResult(confirm, (Boolean) value ? TURN_ON : TURN_OFF);
            }
            // The change is refused in every case; the box changes only in onActivityResult.
            return false;
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled confirmations and other screens' request codes are ignored, so the host can
        // pass every result through here.
        if (resultCode == Activity.RESULT_OK && (requestCode == TURN_ON || requestCode == TURN_OFF)) {
            // setChecked stores the new value in the preferences as well as showing it.
            appLock.setChecked(requestCode == TURN_ON);
            trackSetting("App Lock", appLock.isChecked());
        }
    }
}
