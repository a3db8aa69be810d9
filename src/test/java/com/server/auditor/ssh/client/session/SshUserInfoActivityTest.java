/*
 * Runs real SSH logins against a loopback TestSshServer and answers each question the session
 * raises through SshUserInfoActivity, as a user would. A TerminalSession with an SshTransport
 * built on UserInfoCredentials starts one prompt activity per question. nextPrompt polls for that
 * start and builds the activity from its intent, and the static helpers read and answer the newest
 * dialog. The first test accepts the host key, fails once with a wrong password and then logs in;
 * the second swaps the server's password check for a two-prompt keyboard-interactive challenge.
 * Both tests then poll isConnected while idling the main looper.
 */
package com.server.auditor.ssh.client.session;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.ssh.SshTransport;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator;
import org.apache.sshd.server.session.ServerSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SshUserInfoActivityTest {

    /**
     * Gives each test a new directory, which TestSshServer uses as its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Prompts are started from the application context, so nextPrompt reads started activities
     * from the application's shadow rather than from an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The prompt the session opened next, as the user sees it: a started SshUserInfoActivity and
     * its dialog.
     */
    private SshUserInfoActivity nextPrompt() throws Exception {
        Intent intent = null;
        // Polls up to 100 times at 100 ms each, about 10 s in all, and stops as soon as an intent
        // appears.
        for (int i = 0; i < 100 && intent == null; i++) {
            // Idling first runs anything already posted to the main thread, so a start that was
            // queued there is recorded before the check.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
            Thread.sleep(100);
        }
        assertNotNull("a prompt was started", intent);
        assertEquals(SshUserInfoActivity.class.getName(), intent.getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag bit must be set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup runs create, start and resume, which leaves the prompt's dialog showing for
        // dialog() to find.
        return Robolectric.buildActivity(SshUserInfoActivity.class, intent).setup().get();
    }

    /**
     * Always returns the newest dialog, so the helpers act on the prompt that nextPrompt built
     * most recently.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String state() {
        // The state text tells which kind of question the prompt asks; the tests compare it rather
        // than the message.
        return ((TextView) dialog().findViewById(R.id.state)).getText().toString();
    }

    private static void typePasswordAndConfirm(String password) {
        ((EditText) dialog().findViewById(R.id.password_layout).findViewById(R.id.authPromptEditText))
                .setText(password);
        // The positive button is looked up by a view id equal to the hash code of that name.
        dialog().findViewById("custom_positive_button".hashCode()).performClick();
    }

    @Test
    public void hostKeyAcceptedWrongPasswordAskedAgainRightOneLogsIn() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            TerminalSession session = new TerminalSession(80, 24, 800, 600, new SshTransport("127.0.0.1",
                    server.port(), USER, null, null, null, null, null, null,
                    new UserInfoCredentials(app, new Host("127.0.0.1")), 0, 1, 10, "vt100"));
            session.connect();

            SshUserInfoActivity prompt = nextPrompt();
            // The first question is always the host key, because the client sees it before
            // authentication starts.
            assertEquals(app.getString(R.string.requesting_fingerprint), state());
            String question = ((TextView) dialog().findViewById(R.id.message)).getText().toString();
            assertTrue(question, question.contains("127.0.0.1") && question.contains("fingerprint"));
            dialog().findViewById("custom_positive_button".hashCode()).performClick();
            // Confirming a prompt finishes its activity, so the next question arrives as a new
            // start.
            assertTrue(prompt.isFinishing());

            prompt = nextPrompt();
            // Kept so the retry after the wrong password can be shown to be the same kind of
            // prompt.
            String passwordState = state();
            // The server refuses "wrong", so the session asks again instead of ending the login.
            typePasswordAndConfirm("wrong");
            assertTrue(prompt.isFinishing());

            prompt = nextPrompt();
            assertEquals(passwordState, state());
            typePasswordAndConfirm(PASSWORD);
            assertTrue(prompt.isFinishing());

            // Polls up to about 10 s for the login to complete after the last answer.
            for (int i = 0; i < 100 && !session.isConnected(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue("connected", session.isConnected());
            // Disconnects before the try block closes the server.
            session.disconnect();
        }
    }

    @Test
    public void aKeyboardInteractiveLoginAsksEachPromptInTurn() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            // With no password authenticator on the server, the login can only go through the
            // keyboard-interactive challenge set up next.
            server.sshd.setPasswordAuthenticator(null);
            server.sshd.setKeyboardInteractiveAuthenticator(new KeyboardInteractiveAuthenticator() {
                @Override
                public InteractiveChallenge generateChallenge(ServerSession session, String username, String lang,
                                                              String subMethods) {
                    InteractiveChallenge challenge = new InteractiveChallenge();
                    // false means the prompt is not echoed; both prompts are hidden input.
                    challenge.addPrompt("Password: ", false);
                    challenge.addPrompt("Code: ", false);
                    return challenge;
                }

                @Override
                public boolean authenticate(ServerSession session, String username, List<String> responses) {
                    // Succeeds only when the responses arrive in prompt order, PASSWORD first and
                    // then "42".
                    return Arrays.asList(PASSWORD, "42").equals(responses);
                }
            });
            TerminalSession session = new TerminalSession(80, 24, 800, 600, new SshTransport("127.0.0.1",
                    server.port(), USER, null, null, null, null, null, null,
                    new UserInfoCredentials(app, new Host("127.0.0.1")), 0, 1, 10, "vt100"));
            session.connect();

            nextPrompt();
            // This first prompt is the host key question, so it is confirmed without any checks.
            dialog().findViewById("custom_positive_button".hashCode()).performClick();
            // Each challenge prompt comes as its own activity, in the order the server listed
            // them.
            nextPrompt();
            typePasswordAndConfirm(PASSWORD);
            nextPrompt();
            typePasswordAndConfirm("42");

            for (int i = 0; i < 100 && !session.isConnected(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue("connected", session.isConnected());
            session.disconnect();
        }
    }
}
