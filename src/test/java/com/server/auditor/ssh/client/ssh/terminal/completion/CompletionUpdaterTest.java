/*
 * Tests, under Robolectric, how CompletionUpdater stores a batch of typed commands through the
 * app's CompletionDBAdapter. Each test seeds rows with store, runs an updater over a command list,
 * then reads the table back as a command-to-counter map or a row count. The cases cover duplicate
 * commands in one batch and age-based trimming once the table passes five thousand rows.
 */
package com.server.auditor.ssh.client.ssh.terminal.completion;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.models.CompletionDBModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CompletionUpdaterTest {

    /**
     * One day in milliseconds, 86,400,000, used to back-date seeded rows.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final CompletionDBAdapter adapter = AppComponent.getInstance().getCompletionDBAdapter();

    /**
     * Inserts count rows named prefix plus index, such as "old 0" to "old 4989", each with use
     * counter one and the given updated time, in one bulk insert.
     */
    private void store(String prefix, int count, long updated) {
        ContentValues[] rows = new ContentValues[count];
        for (int i = 0; i < count; i++) {
            CompletionDBModel model = new CompletionDBModel(prefix + i, 0L);
            model.setUseCounter(1);
            model.setUpdated(updated);
            rows[i] = model.toContentValues();
        }
        adapter.bulkInsert(rows);
    }

    /**
     * Maps each listed command to its use counter; a repeated command would keep only the last
     * counter read.
     */
    private Map<String, Integer> stored() {
        Map<String, Integer> uses = new HashMap<>();
        for (CompletionDBModel model : adapter.getItemList(null)) {
            uses.put(model.getCommand(), model.getUseCounter());
        }
        return uses;
    }

    @Test
    public void newCommandsAreStoredOnceWithTheirBatchCount() {
        store("known ", 1, System.currentTimeMillis());

        // ls occurs twice, so one ls row with counter 2 is expected, while the already stored
        // known 0 keeps counter 1.
        new CompletionUpdater(Arrays.asList("ls", "known 0", "ls", "pwd")).run();

        Map<String, Integer> uses = stored();
        assertEquals(3, uses.size());
        assertEquals(Integer.valueOf(2), uses.get("ls"));
        assertEquals(Integer.valueOf(1), uses.get("pwd"));
        assertEquals(Integer.valueOf(1), uses.get("known 0"));
    }

    @Test
    public void overFiveThousandRowsTheOldestMonthsAreTrimmedOnceInALocaleWithOtherDigits() {
        long now = System.currentTimeMillis();
        // Nothing is older than nine, eight or seven months; the six-month boundary removes these.
        store("old ", 4990, now - 200 * DAY);
        store("recent ", 20, now - 30 * DAY);

        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            new CompletionUpdater(Arrays.asList("uptime")).run();
        } finally {
            // Restored in finally so the changed default locale cannot leak into later tests.
            Locale.setDefault(locale);
        }

        // 4990 old, 20 recent and uptime make 5011 rows; only the 20 recent rows and uptime should
        // remain.
        assertEquals(21, adapter.getItemCount(null));
    }

    @Test
    public void atOrUnderTheLimitNothingIsTrimmed() {
        // 4999 seeded rows plus uptime make exactly 5000, so even 400-day-old rows must survive.
        store("old ", 4999, System.currentTimeMillis() - 400 * DAY);

        new CompletionUpdater(Arrays.asList("uptime")).run();

        assertEquals(5000, adapter.getItemCount(null));
    }
}
