/*
 * Reads the terminal's key shortcuts, shake sensitivity, sleep, bell, tab and style preferences
 * from SharedPreferences once, in the constructor, falling back to fixed defaults for missing
 * keys; a later preference change needs a new instance.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.SharedPreferences;

import com.valmenex.terminal.KeyShortcut;

public class TerminalSettings {

    /**
     * Each shortcut is built from its stored string, which is "Disabled" when the key is unset.
     */
    private KeyShortcut volumeUpAction;
    private KeyShortcut volumeDownAction;
    private KeyShortcut shakeAction;

    private double shakeSensitivity;
    private boolean preventSleeping;
    private boolean additionalPopupShowing;
    /**
     * These false initialisers are overwritten by the constructor, whose defaults for the three
     * bell flags are true.
     */
    private boolean bellEnabled = false;
    private boolean bellVibrationEnabled = false;
    private boolean bellSoundEnabled = false;
    private String terminalTabsSetting;
    private String terminalStyle;

    public TerminalSettings(SharedPreferences sharedPreferences) {
        volumeUpAction = new KeyShortcut(sharedPreferences.getString("volumeUp", "Disabled"));
        volumeDownAction = new KeyShortcut(sharedPreferences.getString("volumeDown", "Disabled"));
        shakeAction = new KeyShortcut(sharedPreferences.getString("shake_action", "Disabled"));

        // Stored as an int with default 50, and raised to at least 1 before mapping.
        double shakeAlpha = sharedPreferences.getInt("shake_sensitivity", 50);
        if (shakeAlpha < 1) {
            shakeAlpha = 1;
        }
        // Maps setting s to (121 - s) / 100 * 5.4, so a higher setting gives a smaller value: 1
        // gives 6.48, 50 gives 3.834, and 100 gives 1.134.
        shakeAlpha = (101.0 - shakeAlpha + 20.0) / 100.0;
        shakeSensitivity = shakeAlpha * 5.4;

        preventSleeping = sharedPreferences.getBoolean("preventSleeping", false);
        additionalPopupShowing = sharedPreferences.getBoolean("additional_popup_showing_settings", true);
        bellEnabled = sharedPreferences.getBoolean("bell_settings", true);
        bellVibrationEnabled = sharedPreferences.getBoolean("bell_vibration", true);
        bellSoundEnabled = sharedPreferences.getBoolean("bell_sound", true);
        terminalTabsSetting = sharedPreferences.getString("terminal_tabs_settings", "show_always");
        terminalStyle = sharedPreferences.getString("terminal_style_setting", "Material Light");
    }

    public KeyShortcut getVolumeUpAction() {
        return volumeUpAction;
    }

    public KeyShortcut getVolumeDownAction() {
        return volumeDownAction;
    }

    public KeyShortcut getShakeAction() {
        return shakeAction;
    }

    public double getShakeSensitivity() {
        return shakeSensitivity;
    }

    public boolean isPreventSleeping() {
        return preventSleeping;
    }

    public boolean isBellEnabled() {
        return bellEnabled;
    }

    public boolean isBellVibrationEnabled() {
        return bellVibrationEnabled;
    }

    public boolean isBellSoundEnabled() {
        return bellSoundEnabled;
    }

    public String getTerminalStyle() {
        return terminalStyle;
    }

}
