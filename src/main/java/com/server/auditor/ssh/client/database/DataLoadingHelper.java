/*
 * Relies on SQLiteOpenHelper: the first getWritableDatabase call opens the file and runs onCreate
 * or onUpgrade as its version requires, and later calls just return the open database.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;

import com.server.auditor.ssh.client.app.AppComponent;

/**
 * Run by the main screen when it starts: opens the database for writing, so that the tables of an
 * older version of the app are brought to the current ones (DatabaseHelper.onUpgrade) before any
 * list reads them.
 */
public class DataLoadingHelper {

    public DataLoadingHelper(Context context) {
    }

    public void mergeOldData() {
        AppComponent.getInstance().getDatabaseHelper().getWritableDatabase();
    }
}
