/*
 * Writes default shortcut rows to the shortcuts database. seedDefaults builds the key list, and
 * saveRows splits it into rows of four, each with its own order.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyPresets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortcutsDefaults {

    public static void saveRows(List<String> keys) {
        ShortcutsTrainDBAdapter dbAdapter = AppComponent.getInstance().getShortcutsTrainDBAdapter();

        // Slots not filled by a trailing partial row stay empty strings.
        String[] row = new String[]{"","","",""};
        int index = 0;
        for (int i = 0; i < keys.size(); i++) {

            row[index] = keys.get(i);

            // A row is saved when it holds four keys, or at the last key, so a trailing partial
            // row of fewer than four keys is saved too.
            if (index == 3 || i == keys.size() - 1) {
                // Order is 100 times the row number, using integer division. With six keys, keys
                // 0–3 go out at i = 3 with order 0, and keys 4–5 go out at i = 5 as [k4, k5, "",
                // ""] with order 100.
                ShortcutsTrainDBModel model = new ShortcutsTrainDBModel(row, 100.0 * ( i / 4));
                dbAdapter.add(model);
                index = 0;
                row = new String[]{"","","",""};
            } else {
                index++;
            }
        }
    }

    public static void seedDefaults(boolean handleShowAdditionalGroups) {
        ShortcutsTrainDBAdapter dbAdapter = AppComponent.getInstance().getShortcutsTrainDBAdapter();
        dbAdapter.remove(null);

        List<String> keys = new ArrayList<>(KeyPresets.DEFAULT_KEYS.length);
        // Pro default keys go first, but only for premium users and when
        // handleShowAdditionalGroups is false; a preference flag is then set.
        if (!handleShowAdditionalGroups && AppSettings.getInstance().isPremium()) {
            keys.addAll(Arrays.asList(KeyPresets.PRO_DEFAULT_KEYS));
            AppComponent.getInstance().getSharedPreferences().edit().putBoolean("key_pro_shortcuts_promoted_v2.5.5", true).apply();
        }

        keys.addAll(Arrays.asList(KeyPresets.DEFAULT_KEYS));

        saveRows(keys);
    }
}
