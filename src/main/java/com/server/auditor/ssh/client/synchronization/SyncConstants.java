/*
 * Holds shared sync constants, and both private constructors keep the classes from being
 * instantiated.
 */
package com.server.auditor.ssh.client.synchronization;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class SyncConstants {

    private SyncConstants() {
    }

    /**
     * The last-sync stamp is stored with sLastSyncFormat and shown as is, or with
     * sLastSyncFomratToday when it is from today. Both use Locale.US so a stored stamp still
     * parses after the device locale changes.
     */
    public static final class LastSyncTime {
        /**
         * The day pattern d is not zero-padded and HH is the 24-hour clock, so the fifth day at 2
         * pm prints its day as 5 and its hour as 14.
         */
        public static final SimpleDateFormat sLastSyncFormat = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.US);
        public static final SimpleDateFormat sLastSyncFomratToday = new SimpleDateFormat("HH:mm", Locale.US);

        private LastSyncTime() {
        }
    }
}
