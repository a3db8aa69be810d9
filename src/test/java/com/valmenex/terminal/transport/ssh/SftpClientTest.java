package com.valmenex.terminal.transport.ssh;

import static com.valmenex.terminal.transport.ssh.TestSshServer.PASSWORD;
import static com.valmenex.terminal.transport.ssh.TestSshServer.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmenex.terminal.transport.common.files.RemoteEntryUtils;
import com.valmenex.terminal.transport.common.files.RemoteFile;
import com.valmenex.terminal.transport.core.types.FileLocation;
import com.valmenex.terminal.transport.ssh.sftp.SftpClient;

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

/**
 * SFTP as SftpTransport drives it (SftpTransport itself waits for the app's SftpController).
 */
@RunWith(RobolectricTestRunner.class)
public class SftpClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static List<RemoteFile> list(SftpClient client, String dir) throws Exception {
        List<RemoteFile> files = new ArrayList<>();
        RemoteFile.fromEntries(client.ls(dir), files);
        RemoteEntryUtils.applyLocation(files, dir, FileLocation.Abc_hide);
        return files;
    }

    @Test
    public void listMakeFolderUploadDownloadRenameChmodDelete() throws Exception {
        File remoteRoot = folder.newFolder("remote");
        File local = folder.newFolder("local");
        Files.write(new File(local, "notes.txt").toPath(), "hello sftp".getBytes(StandardCharsets.UTF_8));

        try (TestSshServer server = new TestSshServer(remoteRoot)) {
            SftpClient client = new SftpClient("127.0.0.1", server.port(), USER, PASSWORD, null, null, null,
                    null, null, 0, 1, 10);
            client.setUserInfoCallback(new TestCredentials(true));
            assertTrue(client.connect());

            client.mkdir("/docs");
            client.transfer("/docs/notes.txt", new File(local, "notes.txt").getPath(), null);
            client.rename("/docs/notes.txt", "/docs/renamed.txt");
            client.readChunk("/docs/renamed.txt", 0x1C0);

            List<RemoteFile> docs = list(client, "/docs");
            assertEquals(2, docs.size());
            assertEquals("..", docs.get(0).getName());
            RemoteFile file = docs.get(1);
            assertEquals("renamed.txt", file.getName());
            assertEquals("/docs/renamed.txt", file.getPath());
            assertEquals(10, file.getSize());
            assertEquals(0x1C0, file.getPermissions() & 0x1FF);
            assertEquals("-rwx------", file.getAttributes(0));

            File downloads = folder.newFolder("downloads");
            client.download("/docs", true, downloads.getPath(), null);
            assertEquals("hello sftp", new String(Files.readAllBytes(
                    new File(downloads, "docs/renamed.txt").toPath()), StandardCharsets.UTF_8));

            client.copy("/docs", true);
            assertFalse(new File(remoteRoot, "docs").exists());
            client.disconnect2();
            assertFalse(client.isConnected2());
        }
    }
}
