/*
 * Loader that turns the session's command history into snippet items instead of reading saved
 * snippets. It builds one item per distinct command, with the command's first word as the title.
 */
package com.server.auditor.ssh.client.ssh.terminal.history;

import android.content.Context;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SnippetListLoader extends SnippetLoaderBase {
    private final CommandHistoryFragment.HistoryCommandSource source;

    SnippetListLoader(final Context context, final CommandHistoryFragment.HistoryCommandSource source) {
        super(context);

        this.source = source;
    }

    @Override
    public List<SnippetItem> loadInBackground() {
        return loadSnippets();
    }

    @Override
    public List<SnippetItem> loadSnippets() {
        List<SnippetItem> snippets = new ArrayList<>();
        // A null or empty history gives an empty list rather than null.
        List<String> commands = source.getCommands();

        if (commands == null || commands.isEmpty()) {
            return snippets;
        }

        // Only the first occurrence of a repeated command is kept. Later copies are skipped.
        Set<String> added = new HashSet<>();

        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i);
            if (added.contains(command)) {
                continue;
            }

            added.add(command);

            // A command made only of whitespace splits into an empty array, so the else branch
            // uses the whole command as the title. Leading whitespace makes the first element, and
            // so the title, an empty string.
            String[] workArray = commands.get(i).split("\\s+");

            String title;

            if (workArray.length > 0) {
                title = workArray[0];
            } else {
                title = command;
            }

            // The third value counts down from the list size. With 3 commands, indexes 0, 1 and 2
            // get 3, 2 and 1, so earlier commands get higher numbers.
            snippets.add(new SnippetItem(
                    title,
                    commands.get(i),
                    commands.size() - i
            ));
        }

        return snippets;
    }
}
