/*
 * Exercises FileSystemSession over SftpSessionLocalChannel on a temporary folder of real files:
 * listing with and without hidden entries, making a folder, renaming, setting owner permissions,
 * copying into a subfolder, resolving paths and deleting. Each call returns an empty string on
 * success, and contents and permissions are checked directly on disk.
 */
package com.valmenex.terminal.transport.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmenex.terminal.session.FileSystemSession;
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
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Device-storage browsing through SftpSessionLocalChannel, reached through FileSystemSession as
 * the SFTP screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpSessionLocalChannelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fills files through resolvePath for the folder that currentTime returns, then maps each
     * entry to "d name" or "- name" in a sorted set, so listings compare regardless of order.
     */
    private static Set<String> list(FileSystemSession session, FileLocation location) {
        List<RemoteFile> files = new ArrayList<>();
        assertEquals("", session.resolvePath(location, files, session.currentTime()));
        Set<String> names = new TreeSet<>();
        for (RemoteFile file : files) {
            names.add((file.isDirectory() ? "d " : "- ") + file.getName());
        }
        return names;
    }

    private static String ownerPermissions(File file) throws Exception {
        // The first three characters of the rwx string are the owner's permissions.
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())).substring(0, 3);
    }

    @Test
    public void listMakeFolderRenameChmodCopyDelete() throws Exception {
        String root = folder.getRoot().getPath();
        File notes = folder.newFile("notes.txt");
        Files.write(notes.toPath(), "hello device".getBytes(StandardCharsets.UTF_8));
        folder.newFile(".hidden");

        FileSystemSession session = new FileSystemSession(new SftpSessionLocalChannel());
        assertTrue(session.isConnected());
        assertEquals(root, session.getAbsolutePath(root));
        // currentTime returns the temporary folder's path here.
        assertEquals(root, session.currentTime());

        // getParentPath creates the docs folder that later listings show.
        assertEquals("", session.getParentPath(root + "/docs"));
        assertEquals("", session.renameFile(root, "notes.txt", "renamed.txt"));
        assertEquals(new TreeSet<>(Arrays.asList("d docs", "- renamed.txt")),
                list(session, FileLocation.Abc_hide));
        assertTrue(list(session, FileLocation.Abc_show).contains("- .hidden"));

        // copyFile applies the given permission bits: 0x100 leaves the owner read only, and 0x1C0
        // gives read, write and execute.
        assertEquals("", session.copyFile(root, "renamed.txt", 0x100));
        assertEquals("r--", ownerPermissions(new File(root, "renamed.txt")));
        assertEquals("", session.copyFile(root, "renamed.txt", 0x1C0));
        assertEquals("rwx", ownerPermissions(new File(root, "renamed.txt")));

        // Copies renamed.txt into docs with its contents intact.
        assertEquals("", session.downloadFileWithProgress(root + "/renamed.txt", false, root + "/docs", null));
        assertEquals("hello device", new String(Files.readAllBytes(
                new File(root, "docs/renamed.txt").toPath()), StandardCharsets.UTF_8));

        // Going up from docs lands back in the temporary folder.
        assertEquals("", session.getAbsolutePath(root + "/docs/missing"));
        assertEquals(root + "/docs", session.getAbsolutePath(root + "/docs"));
        assertEquals(root, session.getAbsolutePath(root + "/docs/.."));

        assertEquals("", session.moveFile(root, "renamed.txt", false));
        assertFalse(new File(root, "renamed.txt").exists());
        // moveFile deleted the file, so a second call has nothing to delete and reports the
        // failure as text.
        assertTrue(session.moveFile(root, "renamed.txt", false).startsWith("Unable to delete"));
    }
}
