/*
 * Records the commands typed in a terminal session as completion suggestions. The constructor
 * takes the command list and the completion table adapter, and each run works in three steps.
 * First it keeps only commands that are not already stored, counting how often each one repeats.
 * Then it hands those commands to HistoryCompletionSource and bulk-inserts them with their counts
 * and one shared timestamp. Last, it trims old rows once the table holds more than 5000 entries.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import timber.log.Timber;

public class CompletionUpdater implements Runnable {
    private List<String> commands;
    private CompletionDBAdapter completionAdapter;

    public CompletionUpdater(@NonNull List<String> commands) {
        this.commands = commands;
        completionAdapter = AppComponent.getInstance().getCompletionDBAdapter();
    }

    /**
     * Returns each command not yet in the table with its number of repeats. For example, ["ls",
     * "ls", "pwd"] with "pwd" already stored gives {ls=2}.
     */
    @NonNull
    private Map<CompletionDBModel, Integer> collectNewCommands() {
        // Membership is decided by CompletionDBModel's equals and hashCode, so the 0L passed below
        // must not stop a match with stored rows.
        Set<CompletionDBModel> old = new HashSet<>(completionAdapter.getItemList(null));
        Map<CompletionDBModel, Integer> fresh = new HashMap<>();

        for (String command : commands) {
            CompletionDBModel item = new CompletionDBModel(command, 0L);

            if (!old.contains(item)) {
                if (fresh.containsKey(item)) {
                    fresh.put(item, fresh.get(item) + 1);
                } else {
                    fresh.put(item, 1);
                }
            }
        }

        return fresh;
    }

    /**
     * Writes one row per map entry in a single bulkInsert call. Each row carries its repeat count
     * and the same timestamp.
     */
    private void saveCompletions(@NonNull Map<CompletionDBModel, Integer> commands,
                                 long timestamp) {
        ContentValues[] rows = new ContentValues[commands.size()];
        int i = 0;

        for (Map.Entry<CompletionDBModel, Integer> entry : commands.entrySet()) {
            CompletionDBModel model = entry.getKey();
            model.setUseCounter(entry.getValue());
            model.setUpdated(timestamp);

            rows[i] = model.toContentValues();
            i++;
        }

        completionAdapter.bulkInsert(rows);
    }

    /**
     * Tries cutoffs of 9 months, then 8, and so on down to 1. It stops after the first cutoff that
     * removes any rows, even if the table still has more than 5000 entries.
     */
    private void trimOldCompletions() {
        // Values in months
        int deleteBoundary = 9;

        while (getCompletionCount() > 5000 && deleteBoundary >= 1) {
            Calendar boundary = Calendar.getInstance();
            boundary.add(Calendar.MONTH, -deleteBoundary);

            // Builds a raw selection such as "updated_at < 1700000000000"; the value is always a
            // long, written in Latin digits whatever the default locale.
            String clause = String.format(
                    Locale.US, "%s < %d",
                    "updated_at",
                    boundary.getTimeInMillis());
            int deleted = completionAdapter.remove(clause);

            if (deleted > 0) {
                Timber.d("completion removed %d",
                                         deleted);
                return;
            }

            // Nothing was older than this cutoff, so the next pass tries a cutoff one month more
            // recent.
            deleteBoundary--;
        }
    }

    private int getCompletionCount() {
        return completionAdapter.getItemCount(null);
    }

    @Override
    public void run() {
        Map<CompletionDBModel, Integer> newCompletions = collectNewCommands();
        List<CompletionDBModel> completionList = new ArrayList<>(newCompletions.size());
        completionList.addAll(newCompletions.keySet());

        // The suggestion source is given the new commands before they are saved, so they can be
        // offered without reading the table again.
        HistoryCompletionSource.getInstance().loadItems(completionList);
        saveCompletions(newCompletions, System.currentTimeMillis());
        // Trimming runs after the insert, so the newly added rows count toward the 5000 limit.
        trimOldCompletions();
    }
}
