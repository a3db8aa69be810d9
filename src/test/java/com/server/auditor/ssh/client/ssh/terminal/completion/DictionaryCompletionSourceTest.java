/*
 * Checks that the shared DictionaryCompletionSource instance loads its bundled dictionary, by
 * collecting the text of each item into a set and expecting ls and git among the entries.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import static org.junit.Assert.assertTrue;

import com.valmenex.terminal.completion.CompletionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DictionaryCompletionSourceTest {

    @Test
    public void bundledDictionaryLoadsItsCommands() {
        Set<String> commands = new HashSet<>();
        for (CompletionItem item : DictionaryCompletionSource.getInstance().getItems()) {
            // The text of each item comes from its toString, and the set collapses any repeated
            // entries.
            commands.add(item.toString());
        }
        assertTrue(commands.contains("ls"));
        assertTrue(commands.contains("git"));
    }
}
