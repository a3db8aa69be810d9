/*
 * Drives SyncServiceHelper end to end against a local AccountServer stub. The listener added in
 * startServer stores each answer as a Bundle, tagged with its status under "code", in results.
 * await idles the main looper and polls that list until it finds an answer for the wanted action.
 * Each test first registers and logs in, which stores the returned ApiKey and the logged-in flag
 * in AppSettings, and then posts rows or makes requests. All tests share the AppComponent
 * singleton, its preferences and AppSettings, so each test changes state that the next test also
 * sees.
 */
package com.server.auditor.ssh.client.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.core.PasswordHasher;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.UnauthorizedApiResponseEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.dialogs.BadRequestHandler;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.accountserver.AccountServer;

/**
 * The sync service against the account server replacement, started on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    private final AppComponent app = AppComponent.getInstance();
    private final SharedPreferences preferences = app.getSharedPreferences();
    private final SyncServiceHelper sync = app.getSyncServiceHelper();
    /**
     * The listener fills this list and await empties it. Each answer is removed once it is
     * awaited, so a second await for the same action needs a new answer.
     */
    private final List<Bundle> results = new ArrayList<>();
    private AccountServer server;

    /** Counts the events the main screen answers by asking for the password again. */
    public static class UnauthorizedCounter {
        /**
         * Counts the events received while this object is registered on the EventBus.
         */
        int count;

        @Subscribe
        public void onUnauthorized(UnauthorizedApiResponseEvent event) {
            count++;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 leaves the choice of port to the stub. The real port is read back through port()
        // to build the base URL.
        server = AccountServer.start(0);
        // The base URL is written with commit, which is synchronous, before any request is made,
        // so every call goes to the stub. Retrofit requires a base URL that ends in a slash.
        preferences.edit().putString(RetrofitHelper.PREF_BASE_URL, "http://127.0.0.1:" + server.port() + "/").commit();
        sync.addListener((code, data) -> {
            // The status is added to the answer bundle so callers of await can read it next to the
            // data.
            data.putInt("code", code);
            results.add(data);
        });
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Idles the main looper until the call named by the action has answered; returns its status. */
    private Bundle await(String action) throws InterruptedException {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds, before the test fails.
        // Idling runs the callbacks that are posted to the main looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Bundle result : results) {
                if (action.equals(result.getString("bundle_action"))) {
                    // The loop returns as soon as it removes an item, so the iteration never
                    // continues over the changed list.
                    results.remove(result);
                    return result;
                }
            }
            Thread.sleep(10);
        }
        fail("no answer to " + action);
        // fail throws, so this line only exists to satisfy the compiler.
        return null;
    }

    private void registerAndLogIn(String email) throws InterruptedException {
        // The same hash is used as the password and its confirmation, and it is used again for the
        // login.
        String hash = PasswordHasher.hash("secret");
        app.getSynchronizationApiAdapter().registration(new User(email, hash, hash, null, null, null, null, null));
        assertEquals(201, await("action_registration").getInt("code"));
        sync.startLogin(new UserLoginModel(email, hash));
        Bundle login = await("action_login");
        assertEquals(200, login.getInt("code"));
        // As the login screen does once the keys are stored.
        ApiKey key = login.getParcelable("bundle_api_key");
        // Uses commit rather than apply, so the key is on disk before AppSettings reloads from the
        // preferences.
        key.saveToPreferences(preferences.edit()).commit();
        AppSettings.getInstance().setLoggedIn(true);
        AppSettings.getInstance().reloadFromPreferences(preferences);
    }

    private void fullSync() throws InterruptedException {
        sync.startFullSync();
        assertEquals(200, await("action_full_sync").getInt("code"));
    }

    @Test
    public void savedRowsReachTheServerAndComeBackOnANewDevice() throws Exception {
        registerAndLogIn("jane@example.org");
        preferences.edit().putBoolean("use_sync_keys_and_passwords", true).commit();
        GroupDBModel group = new GroupDBModel("Servers");
        new ApiAdapter<>(app.getGroupDBAdapter()).postItem(group);
        IdentityDBModel identity = new IdentityDBModel("root", "pw", "Root", true);
        app.getIdentityApiAdapter().postItem(identity);
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(identity.convertToIdentity());
        HostDBModel host = new HostDBModel("Web", "10.0.0.5", group.getIdInDatabase(), false, ssh, null);
        new ApiAdapter<>(app.getHostsDBAdapter()).postItem(host);
        SnippetDBModel snippet = new SnippetDBModel("Uptime", "uptime", false);
        app.getSnippetApiAdapter().postItem(snippet);
        SnippetDBModel old = new SnippetDBModel("Old", "ls", false);
        app.getSnippetApiAdapter().postItem(old);
        app.getPFApiAdapter().postItem(new RuleDBModel(host.getIdInDatabase(), "Local Rule", "127.0.0.1", 8080, "localhost", 80));
        // The first sync uploads the group, the identity, the host, both snippets and the rule.
        fullSync();
        app.getSnippetApiAdapter().deleteItem(app.getSnippetDBAdapter().getItemByLocalId(old.getIdInDatabase()));
        // A connection, stamped as the connection code does it: the row stays synced, the history goes.
        HostDBModel connected = app.getHostsDBAdapter().getItemByLocalId(host.getIdInDatabase());
        connected.setUseCounter(1);
        connected.setRecentConnectionDate("2024-05-01 10:00:00");
        app.getHostsDBAdapter().editByLocalId(host.getIdInDatabase(), connected.toContentValues());
        // The second sync carries the deletion and the connection stamp. Afterwards no host row
        // has a nonzero status, and the deleted snippet is gone locally.
        fullSync();
        assertEquals(0, app.getSnippetDBAdapter().getItemCount("_id = " + old.getIdInDatabase()));
        // The server ids are kept so they can be compared after the tables are wiped and
        // downloaded again.
        Long groupId = app.getGroupDBAdapter().getItemByLocalId(group.getIdInDatabase()).getIdOnServer();
        Long hostId = app.getHostsDBAdapter().getItemByLocalId(host.getIdInDatabase()).getIdOnServer();
        Long identityId = app.getIdentityDBAdapter().getItemByLocalId(identity.getIdInDatabase()).getIdOnServer();
        Long snippetId = app.getSnippetDBAdapter().getItemByLocalId(snippet.getIdInDatabase()).getIdOnServer();
        assertNotNull(groupId);
        assertEquals(0, app.getHostsDBAdapter().getItemCount("status != 0"));

        // A new device: no rows and no last sync.
        SQLiteDatabase db = app.getDatabaseHelper().getWritableDatabase();
        // Emptying every table in SyncDataStore.TABLES and removing the stored last-sync time
        // makes the next full sync download everything, as on a fresh device.
        for (String table : SyncDataStore.TABLES) {
            db.delete(table, null, null);
        }
        preferences.edit().remove("sync_last_synced").commit();
        fullSync();

        // Local ids can change when rows are restored, so links are checked through the restored
        // rows: the host must point to the restored group, and the rule must point to the restored
        // host.
        GroupDBModel groupBack = app.getGroupDBAdapter().getItemList(null).get(0);
        HostDBModel hostBack = app.getHostsDBAdapter().getItemList(null).get(0);
        IdentityDBModel identityBack = app.getIdentityDBAdapter().getItemList(null).get(0);
        List<SnippetDBModel> snippets = app.getSnippetDBAdapter().getItemList(null);
        RuleDBModel ruleBack = app.getPFRulesDBAdapter().getItemList(null).get(0);
        assertEquals(groupId, groupBack.getIdOnServer());
        assertEquals(hostId, hostBack.getIdOnServer());
        assertEquals(identityId, identityBack.getIdOnServer());
        // Only one snippet returns, which shows that the deleted one was not restored.
        assertEquals(1, snippets.size());
        assertEquals(snippetId, snippets.get(0).getIdOnServer());
        assertEquals("Servers", groupBack.getTitle());
        assertEquals("10.0.0.5", hostBack.getAddress());
        assertEquals(1, hostBack.getUseCounter());
        assertEquals(Long.valueOf(groupBack.getIdInDatabase()), hostBack.getGroupId());
        assertEquals("root", app.getHostsDBAdapter().getApplicationModel(hostBack.getIdInDatabase())
                .getSshProperties().getUser());
        assertEquals(hostBack.getIdInDatabase(), ruleBack.getHostId());
        assertEquals(8080, ruleBack.getLocalPort());
    }

    @Test
    public void wrongKeyIsReportedAndBadBulkIsHandled() throws Exception {
        registerAndLogIn("sam@example.org");
        // This snippet has no server id until a sync that the server accepts.
        app.getSnippetApiAdapter().postItem(new SnippetDBModel("Disk", "df -h", false));
        // A stored last-sync time the server cannot read makes it refuse the bulk.
        preferences.edit().putString("sync_last_synced", "yesterday").commit();
        // An activity is required so that BadRequestHandler has something to show its dialog in.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BadRequestHandler handler = new BadRequestHandler(activity);
        sync.startFullSync();
        Bundle refused = await("action_full_sync");
        assertEquals(400, refused.getInt("code"));
        // As the main screen does with a refused sync.
        BulkBadRequest error = refused.getParcelable("bad_request_error_model");
        handler.handle(error, sync);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(error.getDetail(), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refused bulk left the snippet without a server id.
        assertNull(app.getSnippetDBAdapter().getItemList(null).get(0).getIdOnServer());
        // The positive button triggers a reload of all data, which answers under
        // action_reload_all_data. After the reload the snippet has a server id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(200, await("action_reload_all_data").getInt("code"));
        assertNotNull(app.getSnippetDBAdapter().getItemList(null).get(0).getIdOnServer());

        UnauthorizedCounter counter = new UnauthorizedCounter();
        EventBus.getInstance().register(counter);
        try {
            // A key that the stub rejects makes the next full sync answer 401 and post exactly one
            // UnauthorizedApiResponseEvent.
            new ApiKey("sam@example.org", "wrong").saveToPreferences(preferences.edit()).commit();
            AppSettings.getInstance().reloadFromPreferences(preferences);
            sync.startFullSync();
            assertEquals(401, await("action_full_sync").getInt("code"));
            assertEquals(1, counter.count);
        } finally {
            // The counter is unregistered even when an assertion fails, so it does not stay on the
            // shared bus for later tests.
            EventBus.getInstance().unregister(counter);
        }
    }

    @Test
    public void profileAndTrialAfterASyncAreWhatAppSettingsReports() throws Exception {
        registerAndLogIn("kim@example.org");
        // What the main screen asks for once the profile has come.
        sync.getUserProfile();
        assertEquals(200, await("action_get_user_profile").getInt("code"));
        // The trial and subscription requests start before the full sync. fullSync only takes its
        // own answer from results, so their answers stay in the list until they are awaited below,
        // in any order.
        sync.getTrialStatus();
        sync.getUserSubscriptionInfo();
        fullSync();
        assertEquals(200, await("action_get_trial_status").getInt("code"));
        assertEquals(200, await("action_get_subscription").getInt("code"));

        AppSettings settings = AppSettings.getInstance();
        assertEquals("kim@example.org", settings.getApiKey().getUsername());
        // A newly registered account is expected to be unverified, to have no trial and an empty
        // trial end date, and to be neither premium nor sync-enabled.
        assertFalse(settings.isEmailVerified());
        assertFalse(settings.isTrialUsed());
        assertEquals("", settings.getTrialEndDate());
        assertFalse(settings.isPremium());
        assertFalse(settings.isSyncEnabled());
        assertFalse(settings.getPremiumStatus().getValue());
        assertFalse(settings.getSyncInProgress().getValue());
        // The full sync is expected to have stored a last-sync time.
        assertFalse(preferences.getString("last_sync_datetime", "").isEmpty());
    }
}
