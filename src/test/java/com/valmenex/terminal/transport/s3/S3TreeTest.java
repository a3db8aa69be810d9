package com.valmenex.terminal.transport.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.s3.model.S3ObjectSummary;

import org.junit.Test;

import java.util.Date;
import java.util.List;

public class S3TreeTest {

    private static S3ObjectSummary object(String key, long size, long modified) {
        S3ObjectSummary summary = new S3ObjectSummary();
        summary.setKey(key);
        summary.setSize(size);
        summary.setLastModified(new Date(modified));
        return summary;
    }

    private static void add(S3Tree tree, S3ObjectSummary summary) {
        tree.addEntry(summary.getKey(), summary);
    }

    @Test
    public void keysBuildSharedFoldersWithFilesBelowThem() {
        S3Tree tree = new S3Tree();
        assertTrue(tree.isEmpty2());
        // In the order a bucket listing gives them: the folder marker before the keys inside it.
        add(tree, object("docs/a/", 0, 2000));
        add(tree, object("docs/a/one.txt", 10, 1000));
        add(tree, object("docs/two.txt", 5, 3000));
        add(tree, object("top.txt", 1, 500));
        assertFalse(tree.isEmpty2());

        List<S3Node> top = tree.getRoot().getChildren();
        assertEquals(2, top.size());
        S3Node docs = top.get(0);
        assertEquals("docs", docs.getName());
        assertTrue(docs.isDirectory());
        assertEquals("/docs", docs.getPath());
        assertFalse(top.get(1).isDirectory());

        // Folders come before files; "docs/a" is created once although two keys pass through it.
        List<S3Node> inDocs = docs.getChildren();
        assertEquals(2, inDocs.size());
        assertEquals("a", inDocs.get(0).getName());
        assertTrue(inDocs.get(0).isDirectory());
        assertEquals("two.txt", inDocs.get(1).getName());

        assertSame(inDocs.get(0), tree.getRoot().findNode("docs/a/"));
        assertEquals("one.txt", tree.getRoot().findNode("docs/a/one.txt").getName());
        assertNull(tree.getRoot().findNode("docs/missing.txt"));

        assertEquals(15, docs.getTotalSize());
        assertEquals(16, tree.getRoot().getTotalSize());
        assertEquals(new Date(3000), docs.getLastModified());
    }

    @Test
    public void emptySegmentsAreSkipped() {
        S3Tree tree = new S3Tree();
        add(tree, object("/x//y.txt", 7, 0));
        S3Node x = tree.getRoot().getChildren().get(0);
        assertEquals("x", x.getName());
        assertEquals("y.txt", x.getChildren().get(0).getName());
        assertEquals("/x/y.txt", x.getChildren().get(0).getPath());
    }
}
