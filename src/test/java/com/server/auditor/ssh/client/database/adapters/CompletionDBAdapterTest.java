package com.server.auditor.ssh.client.database.adapters;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The calls CompletionUpdater makes: read all, bulk insert, count, and trim by age. */
@RunWith(RobolectricTestRunner.class)
public class CompletionDBAdapterTest {

    private final CompletionDBAdapter adapter = AppComponent.getInstance().getCompletionDBAdapter();

    private ContentValues row(String command, int uses, long updated) {
        CompletionDBModel model = new CompletionDBModel(command, 0L);
        model.setUseCounter(uses);
        model.setUpdated(updated);
        return model.toContentValues();
    }

    @Test
    public void storedCommandsAreKnownByTextAndTrimmedByAge() {
        long now = System.currentTimeMillis();
        long yearAgo = now - 365L * 24 * 60 * 60 * 1000;
        ContentValues[] rows = new ContentValues[5002];
        for (int i = 0; i < 5000; i++) {
            rows[i] = row("old " + i, 1, yearAgo);
        }
        rows[5000] = row("ls -la", 3, now);
        rows[5001] = row("git status", 1, now);
        adapter.bulkInsert(rows);

        Set<CompletionDBModel> stored = new HashSet<>(adapter.getItemList(null));
        assertEquals(true, stored.contains(new CompletionDBModel("ls -la", 0L)));
        assertEquals(5002, adapter.getItemCount(null));

        // The clause CompletionUpdater builds for its nine-month boundary.
        String clause = String.format(Locale.getDefault(), "%s < %d", "updated_at", now - 270L * 24 * 60 * 60 * 1000);
        assertEquals(5000, adapter.remove(clause));
        assertEquals(2, adapter.getItemCount(null));
        for (CompletionDBModel model : adapter.getItemList(null)) {
            if (model.getCommand().equals("ls -la")) {
                assertEquals(Integer.valueOf(3), model.getUseCounter());
            }
        }
    }
}
