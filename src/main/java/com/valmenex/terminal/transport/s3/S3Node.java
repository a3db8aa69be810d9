/*
 * Builds an in-memory tree of S3 object keys, with one node per '/'-separated key segment, and
 * answers lookups and size and date totals over it. insertPath walks the segments of a key. It
 * either attaches the object summary to a leaf, or descends into a directory node, reusing an
 * existing one that it finds through equals. findNode matches a key string against each node's
 * path. getTotalSize and getLastModified fold values up from the summaries below a node.
 */
package com.valmenex.terminal.transport.s3;

import android.support.annotation.NonNull;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class S3Node {
    private String name = null;
    /**
     * Built as the parent's path plus '/' plus the name, so under a root with path "" the key
     * "docs/a.txt" gives the paths "/docs" and "/docs/a.txt".
     */
    private String path = null;
    private String extra = null;
    private boolean directory = false;
    private S3Node parent = null;
    /**
     * Null for nodes that exist only because a deeper key passes through them.
     */
    private S3ObjectSummary summary = null;
    private List<S3Node> directories = new ArrayList<>();
    private List<S3Node> files = new ArrayList<>();

    public S3Node(@NonNull String name, String path) {
        this.path = path;
        this.name = name;
    }

    /**
     * Depth-first search, directories before files, comparing the query with this node's path
     * minus one leading '/' and, for a directory, plus a trailing '/'. So "docs/" finds the
     * directory "/docs", "docs/a.txt" finds the file, and "" finds the root, whose path is empty
     * and which is not a directory. Returns null when nothing matches.
     */
    public S3Node findNode(String currentPath) {
        S3Node result = null;
        String currentPath_ = path;
        if (currentPath_.startsWith("/")) {
            currentPath_ = currentPath_.substring(1);
        }
        if (isDirectory())
            currentPath_ += "/";
        if (currentPath_.equals(currentPath))
            return this;
        for (S3Node child : this.directories) {
            result = child.findNode(currentPath);
            if (result != null)
                return result;
        }
        for (S3Node child : this.files) {
            result = child.findNode(currentPath);
            if (result != null)
                return result;
        }
        return result;
    }

    public void setSummary(S3ObjectSummary summary) {
        this.summary = summary;
    }

    /**
     * Expects split to be a key split on '/'. Leading empty segments are dropped one by one; if
     * only empty segments remain, the summary is attached to this node itself.
     */
    public void insertPath(String parentPath, String[] split, S3ObjectSummary summary) {
        while (split[0] == null || split[0].equals("")) {
            if (split.length <= 1) {
                this.summary = summary;
                return;
            }
            split = Arrays.copyOfRange(split, 1, split.length);
        }
        S3Node child = new S3Node(split[0], parentPath + "/" + split[0]);
        // A last segment becomes a file unless the key ends in '/', in which case it is a
        // directory marker that carries its own summary.
        if (split.length == 1 && !summary.getKey().endsWith("/")) {
            child.setSummary(summary);
            files.add(child);
        } else if (split.length == 1 && summary.getKey().endsWith("/")) {
            child.setSummary(summary);
            child.setDirectory(true);
            directories.add(child);
        } else {
            // indexOf relies on equals (path and name), so a directory created by an earlier key
            // is reused and the remaining segments are inserted under it instead of under the new
            // node.
            int index = directories.indexOf(child);
            child.setDirectory(true);
            if (index == -1) {
                directories.add(child);
                child.insertPath(child.getPath(), Arrays.copyOfRange(split, 1, split.length), summary);
            } else {
                directories.get(index).insertPath(child.getPath(), Arrays.copyOfRange(split, 1, split.length), summary);
            }
        }
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Returns a new list with directories first, then files; callers see this as the listing
     * order.
     */
    public List<S3Node> getChildren() {
        List<S3Node> all = new ArrayList<>();
        all.addAll(directories);
        all.addAll(files);
        return all;
    }

    public String getPath() {
        return path;
    }

    public S3ObjectSummary getSummary() {
        return summary;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares path and name only; insertPath depends on this through indexOf.
     */
    @Override
    public boolean equals(Object o) {
        S3Node n = (S3Node)o;
        return path.equals(n.path) && name.equals(n.name);
    }

    /**
     * Adds this node's own object size to the totals of all descendants; a directory without a
     * marker summary contributes only through its children.
     */
    public long getTotalSize() {
        long total = 0;
        total += summary != null ? summary.getSize() : 0;
        for (S3Node child : files) {
            total += child.getTotalSize();
        }
        for (S3Node child : directories) {
            total += child.getTotalSize();
        }
        return total;
    }

    /**
     * Uses this node's own summary date when present; otherwise returns the latest date found
     * among its children, recursively, or null if none has one.
     */
    public Date getLastModified() {
        Date result = null;
        if (summary != null) {
            result = summary.getLastModified();
        } else {
            for (S3Node child : files) {
                if (result == null) {
                    result = child.getLastModified();
                }
                else {
                    Date newDate = child.getLastModified();
                    if (newDate != null && newDate.after(result))
                        result = newDate;
                }
            }
            for (S3Node child : directories) {
                if (result == null) {
                    result = child.getLastModified();
                } else {
                    Date newDate = child.getLastModified();
                    if (newDate != null && newDate.after(result))
                        result = newDate;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
