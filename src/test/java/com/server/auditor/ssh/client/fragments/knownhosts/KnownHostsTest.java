/*
 * Checks known-hosts handling against an in-process SSH server. A first connection raises the
 * host-key question, and once it is accepted later connections go straight to the terminal while
 * the key appears in the known hosts section. The helpers start a connection and poll the queue of
 * started activities for the next screen: connect returns that screen's class name, and
 * connectAndAccept answers the question and returns its message. The test then opens the entry's
 * details, deletes the entry, and checks both the new-key question and the changed-key question
 * that a new server key brings.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import static com.server.auditor.ssh.client.navigation.MainScreen.await;
import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The known hosts screens over the host keys accepted in the host-key question, against an
 * in-process SSH server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KnownHostsTest {

    /**
     * Root folder of the SSH server, removed by JUnit after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts as a plain activity used as the launch context and is later replaced by the main
     * screen for the list.
     */
    private AppCompatActivity activity;

    @After
    public void closeSessions() {
        MainScreen.closeAll();
    }

    /** Connects the host and waits for the screen it opens: the login question or the terminal. */
    private String connect(Host host) throws Exception {
        ConnectionLauncher.connect(activity, host);
        final Intent[] started = new Intent[1];
        // The array holds the first intent found, so the condition stops polling once one arrives;
        // polling again would take the next screen off the queue. A one-element array lets the
        // lambda store a value.
        await("a screen opened", () -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0].getComponent().getClassName();
    }

    /** The host-key question on screen: its message, answered yes. */
    private static String acceptHostKey(Intent intent) {
        // Building SshUserInfoActivity from the intent shows the question dialog; its message view
        // holds the question's text.
        Robolectric.buildActivity(SshUserInfoActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        // The positive button is found by a view id equal to the hash code of its name.
        dialog.findViewById("custom_positive_button".hashCode()).performClick();
        return message;
    }

    private String connectAndAccept(Host host) throws Exception {
        ConnectionLauncher.connect(activity, host);
        final Intent[] started = new Intent[1];
        await("host key asked", () -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(SshUserInfoActivity.class.getName(), started[0].getComponent().getClassName());
        String message = acceptHostKey(started[0]);
        // Cleared so the second wait does not end at once on the question's intent; the same array
        // then receives the terminal's intent.
        started[0] = null;
        await("terminal opened", () -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return message;
    }

    @Test
    public void acceptedKeyIsListedShownDeletedAskedAgainAndAChangedKeyGetsTheChangedQuestion() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            IdentityDBModel identity = new IdentityDBModel(USER, PASSWORD, "", false);
            AppComponent.getInstance().getIdentityApiAdapter().postItem(identity);
            SshProperties ssh = new SshProperties();
            ssh.setIdentity(identity.convertToIdentity());
            ssh.setPort(server.port());
            Host host = AppComponent.getInstance().getHostsDBAdapter().getApplicationModel(new ApiAdapter<>(
                    AppComponent.getInstance().getHostsDBAdapter()).postItem(new HostDBModel("test", "127.0.0.1", null, null, ssh, null)));
            connectAndAccept(host);
            // A second connection opens the terminal directly, which shows the key was stored.
            assertEquals(TerminalActivity.class.getName(), connect(host));

            activity = MainScreen.launch().get();
            KnownHostsFragment list = (KnownHostsFragment) MainScreen.open((SshNavigationDrawerActivity) activity, "Known hosts");
            ListView rows = (ListView) list.getView();
            assertEquals(1, rows.getCount());
            String address = "[127.0.0.1]:" + server.port();
            assertTrue((String) rows.getItemAtPosition(0), ((String) rows.getItemAtPosition(0)).startsWith(address + " "));

            // A tap shows the key's details; back goes to the list.
            rows.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            String details = ((TextView) MainScreen.section((SshNavigationDrawerActivity) activity).getView()).getText().toString();
            // The known hosts file holds a single line, and its third space-separated field is the
            // key, which the details must contain.
            String key = new String(Files.readAllBytes(SessionManager.getInstance().getKnownHostsFile().toPath()),
                    StandardCharsets.UTF_8).trim().split(" ")[2];
            assertTrue(details, details.contains("Host: " + address) && details.contains(key));
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            rows = (ListView) list.getView();
            // The long press goes straight to the listener, and the positive button of the
            // confirmation then deletes the entry.
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, rows.getCount());
            // With the entry gone, the new-host question appears again, mentioning authenticity.
            assertTrue(connectAndAccept(host).contains("authenticity"));

            // A newly generated host key on the same server no longer matches the stored entry, so
            // the question warns that the identification has changed.
            server.sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            String question = connectAndAccept(host);
            assertTrue(question, question.contains("REMOTE HOST IDENTIFICATION HAS CHANGED"));
        }
    }
}
