package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSchException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SshTransportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SshTransport transport(TestSshServer server, String password, TestCredentials credentials) {
        return new SshTransport("127.0.0.1", server.port(), USER, password, null, null, null, null, null,
                credentials, 0, 1, 10, "xterm-256color");
    }

    @Test
    public void wrongPasswordAndRejectedHostKeyFailTheConnect() throws Exception {
        try (TestSshServer server = new TestSshServer(folder.getRoot())) {
            try {
                transport(server, "wrong", new TestCredentials(true)).connect();
                fail();
            } catch (JSchException e) {
                assertEquals("Auth cancel", e.getMessage());
            }

            TestCredentials refusing = new TestCredentials(false);
            SshTransport transport = transport(server, PASSWORD, refusing);
            try {
                transport.connect();
                fail();
            } catch (JSchException e) {
                assertEquals("reject HostKey: 127.0.0.1", e.getMessage());
            }
            assertEquals(1, refusing.questions.size());
            assertFalse(transport.isConnected());
        }
    }
}
