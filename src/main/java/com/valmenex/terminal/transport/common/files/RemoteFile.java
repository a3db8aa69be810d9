/*
 * One listing entry: name, listed directory, size, directory flag, permission bits, and an
 * attribute string that getAttributes splits on double spaces. fromEntries builds entries from a
 * JSch SFTP listing in that layout. RemoteEntryUtils.applyLocation later sets the directory that
 * getPath prefixes.
 */
package com.valmenex.terminal.transport.common.files;

import com.jcraft.jsch.ChannelSftp;

import java.util.List;

/**
 * An entry of a file listing. Its attributes are the columns of an "ls -l" line, grouped as
 * permissions, "links owner group", size and date, with two spaces between the groups.
 */
public class RemoteFile {

    private String name;
    private final String attributes;
    private final long size;
    private final boolean directory;
    private final int permissions;
    /**
     * Null until applyLocation sets it.
     */
    private String directoryPath;

    public RemoteFile(String name, String attributes, long size, boolean directory, int permissions) {
        this.name = name;
        this.attributes = attributes;
        this.size = size;
        this.directory = directory;
        this.permissions = permissions;
    }

    /**
     * Adds an entry for each item of an SFTP listing to files.
     */
    public static void fromEntries(List<ChannelSftp.LsEntry> entries, List<RemoteFile> files) {
        for (ChannelSftp.LsEntry entry : entries) {
            // longname: "-rw-r--r--    1 owner    group        1234 Dec 14 09:43 name"
            String[] columns = entry.getLongname().trim().split("\\s+");
            String attributes;
            // With eight or more columns the long name is rebuilt as permissions, then links,
            // owner and group, then size, then the three date columns, each group two spaces
            // apart. The name columns are not used; the name comes from getFilename, so names with
            // spaces stay whole.
            if (columns.length >= 8) {
                attributes = columns[0] + "  " + columns[1] + " " + columns[2] + " " + columns[3]
                        + "  " + columns[4] + "  " + columns[5] + " " + columns[6] + " " + columns[7];
            } else {
                // Shorter long names fall back to the parsed attributes, with "-" in place of
                // links, owner and group.
                attributes = entry.getAttrs().getPermissionsString() + "  -  "
                        + entry.getAttrs().getSize() + "  " + entry.getAttrs().getMtimeString();
            }
            // Masking with 07777 keeps the permission, setuid, setgid and sticky bits and drops
            // the file type bits.
            files.add(new RemoteFile(entry.getFilename(), attributes, entry.getAttrs().getSize(),
                    entry.getAttrs().isDir(), entry.getAttrs().getPermissions() & 07777));
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The full path: the listed directory and the name.
     */
    public String getPath() {
        if (directoryPath == null) {
            return name;
        }
        // Avoids a doubled slash: "/" and "etc" give "/etc", and "/home" and "a" give "/home/a".
        return directoryPath.endsWith("/") ? directoryPath + name : directoryPath + "/" + name;
    }

    void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    /**
     * One attribute group: 0 permissions, 1 links, owner and group, 2 size, 3 date; "" past the
     * last.
     */
    public String getAttributes(int index) {
        // Example: "drwxr-xr-x  2 root root  4096  ..." gives "2 root root" at index 1 and "4096"
        // at index 2.
        String[] groups = attributes.split("  ");
        return index < groups.length ? groups[index] : "";
    }

    public long getSize() {
        return size;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isLink() {
        // Relies on the permissions group starting with the file type letter, as in "lrwxrwxrwx".
        return attributes.startsWith("l");
    }

    /**
     * Permission bits, e.g. 0x1ED (octal 755).
     */
    public int getPermissions() {
        return permissions;
    }
}
