/*
 * Colours a screen's action bar and status bar from a fixed set of styles. Every call goes through
 * apply, and one static field, shared by all activities, remembers the last screen style. A mode
 * style (search, selection) is applied without replacing that field, so resetActionBarStyle can
 * restore the screen's look when the mode ends.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Colours the action bar and the status bar of a screen. The screen styles (Default, DefaultDark,
 * SemiTransparent) become the app-wide base that resetActionBarStyle returns to; the mode styles
 * (Search, Selection, Blackout) last only until that reset.
 */
public final class ThemeManager {

    /**
     * Colours are ARGB ints; mode marks the temporary styles that must not become the base.
     */
    public enum ActionBarStyle {
        Default(0xFF1E88E5, 0xFF1565C0, false),
        DefaultDark(0xFF263238, 0xFF1C262B, false),
        SemiTransparent(0xFF1E88E5, 0x33000000, false),
        Search(0xFFFFFFFF, 0xFF9E9E9E, true),
        Selection(0xFF546E7A, 0xFF37474F, true),
        Blackout(0xFF000000, 0xFF000000, true);

        final int actionBarColor;
        final int statusBarColor;
        final boolean mode;

        ActionBarStyle(int actionBarColor, int statusBarColor, boolean mode) {
            this.actionBarColor = actionBarColor;
            this.statusBarColor = statusBarColor;
            this.mode = mode;
        }
    }

    /**
     * Until any screen style is set, a reset falls back to Default.
     */
    private static ActionBarStyle baseStyle = ActionBarStyle.Default;

    private ThemeManager() {
    }

    public static void setActionBarStyle(Activity activity, ActionBarStyle style) {
        // Example: a screen sets DefaultDark, search sets Search, and the reset then applies
        // DefaultDark again.
        if (!style.mode) {
            baseStyle = style;
        }
        apply(activity, style);
    }

    public static void resetActionBarStyle(Activity activity) {
        apply(activity, baseStyle);
    }

    private static void apply(Activity activity, ActionBarStyle style) {
        // A null activity paints nothing, but setActionBarStyle has already recorded a screen
        // style as the base.
        if (activity == null) {
            return;
        }
        // Only AppCompat screens with a support action bar get the bar colour; others get only the
        // status bar colour.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(style.actionBarColor));
            }
        }
        // Window.setStatusBarColor exists only from Lollipop (API 21), so older devices keep their
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(style.statusBarColor);
        }
    }
}
