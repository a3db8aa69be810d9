/*
 * Drives the settings screen and the feedback form in Robolectric: show launches the main screen
 * and opens a drawer section, and rows and row read the preference ListView back as text. The
 * first test checks every row in order, types font sizes into the font size dialog, and then
 * checks that a session connected afterwards uses the stored size. The second test checks the mail
 * intent that the feedback form starts. closeSessions runs after each test so that what one test
 * launched is closed before the next test begins.
 */
package com.server.auditor.ssh.client.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.EditText;
import android.widget.ListView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen and the feedback form, opened from the main screen's drawer and driven as a
 * person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Set only by show, so each test must call show before it touches the activity.
     */
    private SshNavigationDrawerActivity activity;

    @After
    public void closeSessions() {
        // Runs after every test, even one that failed, because the font size test opens a session
        // and reads the first active session id.
        MainScreen.closeAll();
    }

    /** Opens the main screen's section with this title from its drawer. */
    private void show(String section) {
        // A fresh main screen is launched on each call, replacing whatever the field held before.
        activity = MainScreen.launch().get();
        MainScreen.open(activity, section);
    }

    /** Category titles as "[Title]", preferences as "title: summary". */
    private static List<String> rows(ListView list) {
        // The list holds one entry per adapter item, in adapter order, so categories and their
        // preferences stay interleaved as they appear on screen.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference preference = (Preference) list.getAdapter().getItem(i);
            // A preference with no summary renders as "Log in: null", because string concatenation
            // prints a null summary as null.
            rows.add(preference instanceof PreferenceCategory ? "[" + preference.getTitle() + "]"
                    : preference.getTitle() + ": " + preference.getSummary());
        }
        return rows;
    }

    /**
     * Returns the adapter position of the first item whose title matches exactly; String.valueOf
     * turns a null title into "null" instead of throwing.
     */
    private static int row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                return i;
            }
        }
        // Throws AssertionError so that a missing title fails the test and names the row.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void categoriesShowTheirPreferencesAndTheFontSizeTypedIsTheNewSessionsOne() throws Exception {
        show("Settings");
        ListView list = activity.findViewById(android.R.id.list);
        // Compared as a whole ordered list, so adding, moving or renaming any preference or
        // summary means updating this expectation.
        assertEquals(Arrays.asList(
                "[Account]", "Log in: null", "Sign up: null",
                "[Terminal]", "Font size: 8 pt", "Colour scheme: Default", "Terminal theme: Material Light",
                "Scrollback: 1000 lines", "Terminal type: xterm-256color", "Hardware keyboard shortcuts: Ctrl+Shift",
                "Autocomplete in new sessions: null", "Run snippets when chosen: null", "Keep the screen on: null",
                "[Session]", "Keep-alive interval: 60 s", "Keep-alive messages without answer: 1",
                "Connection timeout: 60 s",
                "[Bell]", "Terminal bell: null", "Vibrate: null", "Beep: null",
                "[Volume keys]", "Volume up: Nothing", "Volume down: Nothing",
                "[Shake]", "On shake: Nothing", "Shake sensitivity: 50 of 100",
                "[Security]", "App lock: Ask for the device's screen lock when the app comes back",
                "[About]", "Version: 1.0",
                "Rate the app: null", "E-mail us: null", "Visit our website: null"), rows(list));

        // A font size out of 2..72 is refused on the dialog's field; one within is kept.
        list.performItemClick(null, row(list, "Font size"), 0);
        // The click opens the preference's edit dialog, and the shadow hands back the AlertDialog
        // shown most recently.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        MaterialEditText field = dialog.findViewById(R.id.editTextPreference);
        // The field starts with the current value, 8, which matches the "8 pt" summary.
        assertEquals("8", field.getText().toString());
        field.setText("100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 100 is above 72, so the dialog stays open after the positive button instead of closing
        // as it normally would.
        assertTrue(dialog.isShowing());
        assertEquals("Enter a number from 2 to 72", field.getError());
        // A refused value writes nothing, so the key is still absent from the shared preferences.
        assertFalse(AppComponent.getInstance().getSharedPreferences().contains("fontSize"));
        field.setText("14");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 14 lies within 2..72, so the dialog closes and the summary changes to "14 pt".
        assertFalse(dialog.isShowing());
        assertTrue(rows(list).contains("Font size: 14 pt"));

        ConnectionLauncher.connect(activity, new Host(new LocalProperties()));
        // Index 0 is this session only because closeSessions leaves no sessions from earlier
        // tests.
        int session = SessionManager.getInstance().getActiveSessionIds().get(0);
        assertEquals(14, SessionManager.getInstance().getTerminalSettings(session).getFontSize());
    }

    @Test
    public void feedbackFormSendsWhatWasTyped() {
        show("Feedback");
        ((EditText) activity.findViewById(R.id.feedback_text)).setText("Works well");
        activity.findViewById(R.id.feedback_send).performClick();
        // Returns the intent of the activity the send button started, or null if nothing was
        // started.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        // The typed text travels as EXTRA_TEXT, while the recipient is fixed in the mailto data.
        assertEquals("Works well", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
