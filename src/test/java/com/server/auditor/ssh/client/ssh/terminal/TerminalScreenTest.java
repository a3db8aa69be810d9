package com.server.auditor.ssh.client.ssh.terminal;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * The terminal screen as the app reaches it: a saved host connected through ConnectionLauncher
 * against an in-process SSH server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(what, condition.call());
    }

    private Host saveHost(int port, String password) {
        AppComponent component = AppComponent.getInstance();
        IdentityDBModel identity = new IdentityDBModel(USER, password, "", false);
        component.getIdentityApiAdapter().postItem(identity);
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(identity.convertToIdentity());
        ssh.setPort(port);
        long id = new ApiAdapter<>(component.getHostsDBAdapter()).postItem(
                new HostDBModel("test", "127.0.0.1", null, null, ssh, null));
        return component.getHostsDBAdapter().getApplicationModel(id);
    }

    /** The next started activity of this class, as Android would start it. */
    private <T extends android.app.Activity> ActivityController<T> nextStarted(final Class<T> type) throws Exception {
        final Intent[] found = new Intent[1];
        await("started " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    @Test
    public void connectOpensTerminalWhereTypedTextReachesTheShell() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            Host host = saveHost(server.port(), PASSWORD);
            // Connected from a screen, as the host list does.
            ConnectionLauncher.connect(Robolectric.buildActivity(android.app.Activity.class).setup().get(), host);
            // The host key question, answered yes as a person would.
            nextStarted(SshUserInfoActivity.class);
            ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();

            TerminalActivity activity = nextStarted(TerminalActivity.class).get();
            final TerminalSession page = (TerminalSession) activity.getSupportFragmentManager().getFragments().get(0);
            page.getTerminalView().sendText("echo hi-$((6*7))\n");
            await("output on screen: " + page.getTerminalView().getTerminalSession().getEmulator().getBuffer(), () -> page.getTerminalView().getTerminalSession().getEmulator()
                    .getBuffer().toString().contains("hi-42"));
            assertEquals(1, AppComponent.getInstance().getHostsDBAdapter().getItemByLocalId(host.getId()).getUseCounter());
            SessionManager.getInstance().closeSession(page.getSessionId(), true);
        }
    }
}
