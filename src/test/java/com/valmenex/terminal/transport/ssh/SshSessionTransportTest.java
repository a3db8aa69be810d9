/*
 * Runs an exec-style SshSessionTransport against a local TestSshServer whose home folder holds one
 * bash and one zsh history file. The Robolectric main looper is idled until the transport reports
 * metadata. The test then checks the command's output, the detected OS, the loaded history and
 * that the session is still connected.
 */
package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valmenex.terminal.transport.core.listener.callback.ExecTransportListener;
import com.valmenex.terminal.transport.core.types.OsType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SshSessionTransportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void execDetectsOsAndShellAndLoadsHistory() throws Exception {
        File home = folder.getRoot();
        Files.write(new File(home, ".bash_history").toPath(), "ls -la\ncd /tmp\n".getBytes(StandardCharsets.UTF_8));
        // TestSshServer runs commands with SHELL=/bin/bash, so the test expects this zsh-only line
        // to stay out of the history it reads.
        Files.write(new File(home, ".zsh_history").toPath(), "zsh only\n".getBytes(StandardCharsets.UTF_8));

        try (TestSshServer server = new TestSshServer(home)) {
            final AtomicReference<List<String>> commandOutput = new AtomicReference<>();
            SshSessionTransport transport = new SshSessionTransport("127.0.0.1", server.port(), USER, PASSWORD,
                    null, null, null, null, null, new TestCredentials(true), 0, 1, 10,
                    "echo one; echo two", commandOutput::set);
            final CountDownLatch metaData = new CountDownLatch(1);
            transport.setListener(new ExecTransportListener() {
                @Override public void onConnected() { }
                @Override public void onDisconnected() { }
                @Override public void onFail(Exception e) { }
                @Override public void onTimeout() { }
                @Override public void onMetaData() { metaData.countDown(); }
            });

            transport.connect();
            // Robolectric runs work posted to the main looper only when the test idles it, so each
            // round idles it and then sleeps. 100 rounds of 100 ms give the connection about 10 s
            // before the latch check fails.
            for (int i = 0; i < 100 && metaData.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }

            assertEquals(0, metaData.getCount());
            assertEquals(Arrays.asList("two", "one"), commandOutput.get());
            assertNotEquals(OsType.Unknown, transport.getOSType());
            assertEquals(Arrays.asList("cd /tmp", "ls -la"), transport.getHistoryCommands());
            // Metadata detection must leave the session open, so disconnect is the test's own
            // step.
            assertTrue(transport.isConnected());
            transport.disconnect();
        }
    }
}
