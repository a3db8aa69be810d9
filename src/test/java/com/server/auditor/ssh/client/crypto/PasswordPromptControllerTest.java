/*
 * Drives the password prompt dialog in Robolectric with a callback that records each call as a
 * string. It checks that an empty password sends nothing, that a typed one is delivered once as a
 * digest and as plain text, and that the dialog stays open until the test accepts the password and
 * hides it.
 */
package com.server.auditor.ssh.client.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.server.auditor.ssh.client.crypto.callbacks.PasswordPromptCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PasswordPromptControllerTest {

    /**
     * Relogin: the prompt hands over the hashed password for the login request and the plain one
     * for the key stores, and stays up until the caller hides it.
     */
    @Test
    public void enteredPasswordReachesTheCallbackHashedAndPlain() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Calls in order: onPasswordEntered adds its two arguments joined by a space, the other
        // callbacks a fixed word.
        List<String> calls = new ArrayList<>();
        PasswordPromptController prompt = new PasswordPromptController(activity);
        prompt.setCallback(new PasswordPromptCallback() {
            @Override
            public void onClose() {
                calls.add("close");
            }

            @Override
            public void onPasswordEntered(String encryptionPassword, String hmacPassword) {
                calls.add(encryptionPassword + " " + hmacPassword);
            }

            @Override
            public void onExit() {
                calls.add("exit");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        });

        prompt.show();
        // Idling lets the dialog show, so ShadowDialog can return it as the latest.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positive button with the field still empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("an empty password is not sent", calls.isEmpty());

        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText("abc");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first argument is a 64-hex-digit digest of abc and the second is the plain abc.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad abc", calls.get(0));
        // The dialog does not close itself after sending the password.
        assertTrue(dialog.isShowing());

        // Accepting and then hiding closes the dialog and empties the field, so the password is
        // not left in the view.
        prompt.onPasswordAccepted("abc");
        prompt.hide();
        assertFalse(dialog.isShowing());
        assertEquals("", field.getText().toString());
    }

    /**
     * Depth-first search in child order that returns the first EditText under the view, or null if
     * there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
