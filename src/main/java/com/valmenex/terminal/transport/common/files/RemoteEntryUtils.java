/*
 * Static helpers used around file listings. applyLocation filters, stamps and sorts a list in
 * place, while getSize and searchFiles only read it. fromFile builds a RemoteFile for a device
 * file in the same attribute layout as SFTP entries. copy streams one device file into another,
 * with SftpProgressMonitor reporting and cancellation.
 */
package com.valmenex.terminal.transport.common.files;

import com.valmenex.terminal.transport.core.types.FileLocation;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for file listings shared by the file-system transports.
 */
public final class RemoteEntryUtils {

    private RemoteEntryUtils() {
    }

    /**
     * Stamps each entry with the directory it was listed in, drops "." (and hidden entries for the
     * *_hide locations) and orders the rest: "..", then directories, then files, each by name or
     * by size.
     */
    public static void applyLocation(List<RemoteFile> files, String directory, FileLocation location) {
        boolean hide = location == FileLocation.Abc_hide || location == FileLocation.Size_hide;
        boolean bySize = location == FileLocation.Size_show || location == FileLocation.Size_hide;

        for (Iterator<RemoteFile> it = files.iterator(); it.hasNext(); ) {
            RemoteFile file = it.next();
            String name = file.getName();
            // Removal goes through the iterator, which avoids ConcurrentModificationException;
            // ".." survives even when hidden names are dropped.
            if (".".equals(name) || (hide && name.startsWith(".") && !"..".equals(name))) {
                it.remove();
            } else {
                // Kept entries learn their directory here, and RemoteFile.getPath then prefixes it
                // to the name.
                file.setDirectoryPath(directory);
            }
        }

        Collections.sort(files, new Comparator<RemoteFile>() {
            @Override
            public int compare(RemoteFile a, RemoteFile b) {
                if ("..".equals(a.getName()) || "..".equals(b.getName())) {
                    // ".." sorts before everything, and two ".." entries compare equal.
                    return "..".equals(a.getName()) ? ("..".equals(b.getName()) ? 0 : -1) : 1;
                }
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                // Size order is ascending; equal sizes fall back to the name, so two 4096-byte
                // directories are ordered by name.
                if (bySize && a.getSize() != b.getSize()) {
                    return a.getSize() < b.getSize() ? -1 : 1;
                }
                // Names equal apart from case compare as 0, and Collections.sort is stable, so
                // such entries keep their listed order.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
    }

    /**
     * Sum of the listed sizes of the entries.
     */
    public static long getSize(String directory, List<RemoteFile> files) {
        long size = 0;
        for (RemoteFile file : files) {
            size += file.getSize();
        }
        return size;
    }

    /**
     * The entries whose names contain the query, ignoring case.
     */
    public static List<RemoteFile> searchFiles(String query, List<RemoteFile> files) {
        List<RemoteFile> found = new ArrayList<>();
        // Locale.US keeps lowercasing independent of the device locale; an empty query matches
        // every entry.
        String lowerQuery = query.toLowerCase(Locale.US);
        for (RemoteFile file : files) {
            if (file.getName().toLowerCase(Locale.US).contains(lowerQuery)) {
                found.add(file);
            }
        }
        return found;
    }

    /**
     * An entry for a file of the device.
     */
    public static RemoteFile fromFile(File file) {
        // Only the owner bits are set, from what this process may do with the file: read 0x100,
        // write 0x80 and execute 0x40 (octal 400, 200, 100).
        int permissions = (file.canRead() ? 0x100 : 0) | (file.canWrite() ? 0x80 : 0)
                | (file.canExecute() ? 0x40 : 0);
        String mode = (file.isDirectory() ? "d" : "-") + (file.canRead() ? "r" : "-")
                + (file.canWrite() ? "w" : "-") + (file.canExecute() ? "x" : "-") + "------";
        String date = new SimpleDateFormat("MMM d HH:mm", Locale.US).format(new Date(file.lastModified()));
        // Groups are joined by two spaces to match RemoteFile.getAttributes: mode, the placeholder
        // "1 - -", length and date. The date pattern uses only single spaces, so it stays one
        // group.
        String attributes = mode + "  1 - -  " + file.length() + "  " + date;
        return new RemoteFile(file.getName(), attributes, file.isDirectory() ? 0 : file.length(),
                file.isDirectory(), permissions);
    }

    /**
     * Copies a file of the device, reporting progress to the monitor.
     */
    public static void copy(File source, File target, SftpProgressMonitor monitor) throws IOException {
        if (monitor != null) {
            // Initialised with the source length, so the monitor can report the fraction done.
            monitor.init(SftpProgressMonitor.GET, source.getPath(), target.getPath(), source.length());
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                // A false from count stops the copy with an IOException; the streams still close
                // through try-with-resources.
                if (monitor != null && !monitor.count(count)) {
                    throw new IOException("Copy of " + source.getName() + " cancelled");
                }
            }
        } finally {
            // end() runs after success, failure and cancellation alike.
            if (monitor != null) {
                monitor.end();
            }
        }
    }
}
