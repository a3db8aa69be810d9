/*
 * Base activity that subclasses customise through hooks: setContentLayout places the content,
 * bindRootView records the views and onHotkeyEvent takes keys before normal dispatch. On each
 * resume it reads the shared APP_LOCKED flag from the app's preferences. If the flag is set, it
 * clears the flag and launches the keyguard's credential confirmation. If that screen comes back
 * without RESULT_OK, the flag is set again, so the next resume of any screen asks once more.
 */
package com.server.auditor.ssh.client;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.pincode.PinCodeService;

/**
 * The base of the app's screens: an AppCompat activity with the app's theme from the manifest.
 * While the app is locked (see PinCodeService), a screen coming up asks for the device's screen
 * lock, again until it is given.
 */
public abstract class SshBaseFragmentActivity extends AppCompatActivity {

    /**
     * Request code that ties the credential screen's answer back to onActivityResult; results with
     * any other code pass through unchanged.
     */
    private static final int UNLOCK = 1005;

    /** The screen's root view and the view group its content layout went into. */
    protected View rootView;
    protected ViewGroup contentView;

    /** Shows the layout as the screen's content; screens that wrap it in a frame override this. */
    protected void setContentLayout(int layout) {
        setContentView(layout);
    }

    protected void bindRootView(View rootView, ViewGroup contentView) {
        this.rootView = rootView;
        this.contentView = contentView;
    }

    /** A key event the screen may take as a keyboard shortcut; true when it did. */
    protected boolean onHotkeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Short-circuit: the default dispatch runs only when the hook returns false, so a key
        // taken as a hotkey never reaches the views.
        return onHotkeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        if (preferences.getBoolean(PinCodeService.APP_LOCKED, false)) {
            preferences.edit().putBoolean(PinCodeService.APP_LOCKED, false).apply();
            // KeyguardManager returns null when the device has no secure lock set; then nothing
            // starts, and the flag stays cleared.
            Intent confirm = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE))
                    .createConfirmDeviceCredentialIntent(null, null);
            if (confirm != null) {
                startActivityForResult(confirm, UNLOCK);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed confirmation sets the flag back, so the check in onResume runs
        // again when a screen comes to the front.
        if (requestCode == UNLOCK && resultCode != RESULT_OK) {
            AppComponent.getInstance().getSharedPreferences().edit().putBoolean(PinCodeService.APP_LOCKED, true).apply();
        }
    }
}
