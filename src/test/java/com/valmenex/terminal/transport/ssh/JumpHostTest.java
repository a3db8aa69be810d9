package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class JumpHostTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shellReachesTargetThroughJumpHost() throws Exception {
        try (TestSshServer jump = new TestSshServer(folder.newFolder());
             TestSshServer target = new TestSshServer(folder.newFolder())) {
            final HostAppModel jumpHost = new HostAppModel() {
                @Override public String getHost() { return "127.0.0.1"; }
                @Override public int getPort() { return jump.port(); }
                @Override public String getUsername() { return USER; }
                @Override public String getPassword() { return PASSWORD; }
                @Override public String getPrivateKey() { return null; }
                @Override public String getPublicKey() { return null; }
                @Override public String getPassphrase() { return ""; }
            };
            TestCredentials credentials = new TestCredentials(true);
            SshTransport transport = new SshTransport("127.0.0.1", target.port(), USER, PASSWORD, null, null, null,
                    null, () -> Collections.singletonList(jumpHost), credentials, 0, 1, 10, "vt100");
            String text = TestSshServer.echoThrough(transport, "via");

            assertTrue(text, text.contains("via-42"));
            // One host-key question for the jump host, one for the target behind it.
            assertEquals(2, credentials.questions.size());
            assertEquals(1, jump.sshd.getActiveSessions().size());
            assertEquals(1, target.sshd.getActiveSessions().size());
            transport.disconnect();
            // Ending the session also ends the one on the jump host that led to it.
            for (int i = 0; i < 50 && !jump.sshd.getActiveSessions().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(0, jump.sshd.getActiveSessions().size());
        }
    }
}
