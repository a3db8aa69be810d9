/*
 * Robolectric tests that call the application's onCreate a second time to act as a restart over
 * the same preferences and database. They check that the login state, the API key, plain
 * preferences, stored snippets and a logged-out state are all rebuilt from storage into a new
 * AppSettings instance and its live data.
 */
package com.server.auditor.ssh.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRestartTest {

    @Test
    public void settingsLoginStateAndDataSurviveARestart() {
        // A fresh run starts logged out, the state the writes below change.
        AppSettings before = AppSettings.getInstance();
        assertFalse(before.isLoggedIn());
        // As the relogin handler does: store the key, reload the settings, mark logged in.
        new ApiKey("ann@example.com", "k3y").saveToPreferences(
                AppComponent.getInstance().getSharedPreferences().edit()).commit();
        before.reloadFromPreferences(AppComponent.getInstance().getSharedPreferences());
        before.setLoggedIn(true);
        AppComponent.getInstance().getSharedPreferences().edit().putString("fontSize", "14").apply();
        // The snippet goes in through the API adapter but is read back later through the DB
        // adapter, so the post must have reached the database.
        AppComponent.getInstance().getSnippetApiAdapter().postItem(new SnippetDBModel("w", "w", false));

        // A restart: the application starts again over the same preferences and database file.
        RuntimeEnvironment.getApplication().onCreate();

        AppSettings after = AppSettings.getInstance();
        // onCreate builds a new settings object, so the values checked below can only come from
        // storage, not from the old instance.
        assertNotSame(before, after);
        assertTrue(after.isLoggedIn());
        assertEquals(Boolean.TRUE, after.getLoggedInState().getValue());
        assertEquals("ann@example.com:k3y", after.getApiKey().getAuthorization());
        assertEquals("14", AppComponent.getInstance().getSharedPreferences().getString("fontSize", null));
        assertEquals(1, AppComponent.getInstance().getSnippetDBAdapter().getAllSnippetItems().size());
    }

    @Test
    public void loggingOutIsSeenByObserversAndKept() {
        AppSettings.getInstance().setLoggedIn(true);
        // A one-element array holds the last observed value, because the lambda can only capture
        // effectively final locals.
        final Boolean[] seen = new Boolean[1];
        AppSettings.getInstance().getLoggedInState().observeForever(value -> seen[0] = value);
        AppSettings.getInstance().setLoggedIn(false);
        assertEquals(Boolean.FALSE, seen[0]);

        RuntimeEnvironment.getApplication().onCreate();
        // The logged-out state is persisted as well: after the restart it still reads false.
        assertFalse(AppSettings.getInstance().isLoggedIn());
    }
}
