package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valmenex.terminal.session.FileSystemSession;
import com.valmenex.terminal.session.connection.events.listeners.ConnectionListener;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.valmenex.terminal.transport.core.types.FileLocation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SFTP through SftpTransport, reached through FileSystemSession as the SFTP screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpTransportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static List<RemoteFile> list(FileSystemSession session, String dir) {
        List<RemoteFile> files = new ArrayList<>();
        assertEquals("", session.resolvePath(FileLocation.Abc_hide, files, dir));
        return files;
    }

    @Test
    public void listMakeFolderUploadDownloadRenameChmodDelete() throws Exception {
        File remoteRoot = folder.newFolder("remote");
        File local = folder.newFolder("local");
        Files.write(new File(local, "notes.txt").toPath(), "hello sftp".getBytes(StandardCharsets.UTF_8));

        try (TestSshServer server = new TestSshServer(remoteRoot)) {
            FileSystemSession session = new FileSystemSession(new SftpTransport("127.0.0.1", server.port(), USER,
                    PASSWORD, null, null, null, null, null, new TestCredentials(true), 0, 1, 10));
            final AtomicBoolean connected = new AtomicBoolean();
            session.setListener(new ConnectionListener() {
                @Override public void onConnected() { connected.set(true); }
                @Override public void onDisconnected() { }
                @Override public void onError(Exception e) { }
                @Override public void onOutput() { }
                @Override public void onInput() { }
                @Override public void onTimeout() { }
            });
            assertTrue(session.connect());
            for (int i = 0; i < 100 && !connected.get(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertTrue(connected.get());

            String home = session.getRootPath();
            assertEquals("", session.getParentPath(home + "docs"));
            assertEquals("", session.uploadFileWithProgress("/docs", "notes.txt", false, local.getPath(), null));
            assertEquals("", session.renameFile("/docs", "notes.txt", "renamed.txt"));
            assertEquals("", session.copyFile("/docs", "renamed.txt", 0x1C0));

            List<RemoteFile> docs = list(session, "/docs");
            assertEquals(2, docs.size());
            assertEquals("..", docs.get(0).getName());
            RemoteFile file = docs.get(1);
            assertEquals("renamed.txt", file.getName());
            assertEquals("/docs/renamed.txt", file.getPath());
            assertEquals(10, file.getSize());
            assertEquals("-rwx------", file.getAttributes(0));

            File downloads = folder.newFolder("downloads");
            assertEquals("", session.downloadFileWithProgress("/docs", true, downloads.getPath(), null));
            assertEquals("hello sftp", new String(Files.readAllBytes(
                    new File(downloads, "docs/renamed.txt").toPath()), StandardCharsets.UTF_8));

            assertEquals("", session.moveFile("", "docs", true));
            assertFalse(new File(remoteRoot, "docs").exists());
            session.disconnect();
            assertFalse(session.isConnected());
        }
    }
}
