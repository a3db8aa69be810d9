/*
 * Every account and sync call becomes a Request that runs on one worker thread, in the order the
 * calls were made, and its status and result bundle come back through deliver on the main thread.
 * execute wraps the Request. send runs one Retrofit call and keeps the error body of a refused
 * call. callWithKey first checks that an account key exists. A sync pushes local changes in
 * rounds, sends new history, pulls the changed rows and pages through the history. Only then does
 * it store the server time that filters the next pull. The preferences are shared: the worker
 * writes them, and AppSettings reads them again before any listener runs.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.core.keys.KeyStoreListener;
import com.server.auditor.ssh.client.crypto.KeyStorageChecker;
import com.server.auditor.ssh.client.crypto.SecretKeyStore;
import com.server.auditor.ssh.client.crypto.tasks.KeyStoreTask;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.UnauthorizedApiResponseEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkRequest;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryItem;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthyToken;
import com.server.auditor.ssh.client.synchronization.api.models.user.CellPhoneModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialStatus;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserProfile;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserSubscription;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;
import com.server.auditor.ssh.client.utils.EventBus;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs the account and sync calls one after another on a worker thread and tells the listeners
 * each result on the main thread: the HTTP status (0 without an answer) and a bundle whose
 * "bundle_action" names the call. What the account calls return is stored where AppSettings reads
 * it, and AppSettings reads it again before the listeners hear of it. A 401 on a call made with
 * the account key also posts UnauthorizedApiResponseEvent.
 */
public class SyncServiceHelper {

    /** The server time of the last pull, the filter of the next one. */
    private static final String KEY_LAST_SYNCED = "sync_last_synced";
    /** The latest connection date whose history was sent. */
    private static final String KEY_HISTORY_SENT = "sync_history_sent";
    /**
     * Page size of the history download. The offset grows by this amount until offset plus 100
     * reaches the server's count. With a count of 250 the pages start at 0, 100 and 200, and at
     * 200 the check 300 >= 250 ends the loop.
     */
    private static final int HISTORY_PAGE = 100;

    /**
     * Iteration works on a snapshot, so a listener that adds or removes listeners inside
     * onServiceCallback does not disturb the loop in deliver.
     */
    private final List<SyncCallbackResultReceiver> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single thread runs the calls one at a time, in the order they were submitted. logout
     * relies on this to clear the account only after the calls queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts deliver, and the AppSettings reload done by logout, to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The account calls store their answers here and the sync keeps its markers here; AppSettings
     * reads it again in deliver.
     */
    private final SharedPreferences preferences;
    /**
     * Opened writable on the worker thread for each sync and each logout.
     */
    private final DatabaseHelper databaseHelper;

    /** A call run on the worker thread; it returns the HTTP status and fills the result bundle. */
    interface Request {
        /**
         * Runs on the worker. An IOException or RuntimeException thrown here becomes status 0 in
         * execute. Values put into result reach every listener.
         */
        int run(SyncRestInterface api, Bundle result) throws IOException;
    }

    public SyncServiceHelper(SharedPreferences preferences, DatabaseHelper databaseHelper) {
        this.preferences = preferences;
        this.databaseHelper = databaseHelper;
    }

    /** Whether identities and SSH keys are synced with the account (off unless the user turned it on). */
    public static boolean isIdentitySynced() {
        // Reads through AppComponent's preferences, not the ones given to the constructor. Each
        // sync and each logout reads it again, so a change takes effect at the next one.
        return AppComponent.getInstance().getSharedPreferences().getBoolean("use_sync_keys_and_passwords", false);
    }

    public void addListener(SyncCallbackResultReceiver listener) {
        // A listener added twice is called twice for each result; removeListener takes out one
        // occurrence.
        listeners.add(listener);
    }

    public void removeListener(SyncCallbackResultReceiver listener) {
        listeners.remove(listener);
    }

    /** Sends the local changes, then takes the changes made elsewhere since the last sync. */
    public void startFullSync() {
        // The pull is filtered by the server time stored after the last successful sync.
        sync("action_full_sync", false, false);
    }

    /**
     * Sends the local changes, then takes every row the server has. With resetValues the rows the
     * server has are dropped first, so they come back exactly as it keeps them.
     */
    public void reloadAllData(boolean resetValues) {
        // Passing everything as true makes the filter null, so both the collected changes and the
        // pull run without a last-synced time.
        sync("action_reload_all_data", true, resetValues);
    }

    public void startLogin(UserLoginModel loginModel) {
        // Goes through the regular interface without a key, so a 401 here never posts
        // UnauthorizedApiResponseEvent; the key comes back under "bundle_api_key".
        login("action_login", loginModel);
    }

    /** Logs in again with the stored username; the activity stores the new key. */
    public void startReLogin(UserLoginModel loginModel) {
        // Same call as startLogin; only the action name in the bundle differs.
        login("action_relogin", loginModel);
    }

    public void getUserProfile() {
        // On success the two flags are always overwritten. The username is written only when the
        // profile has one, so a missing username keeps the stored one.
        callWithKey("action_get_user_profile", (api, result) -> {
            Response<UserProfile> response = send(api.getUserProfile(), result);
            if (response.isSuccessful()) {
                SharedPreferences.Editor editor = preferences.edit()
                        .putBoolean("SA_EMAIL_VERIFIED", response.body().isEmailVerified())
                        .putBoolean("SA_2FA_ENABLED", response.body().isTwoFactorEnabled());
                if (response.body().getUsername() != null) {
                    editor.putString(ApiKey.PREF_USERNAME, response.body().getUsername());
                }
                // Written synchronously on the worker before deliver is posted, so the reload in
                // deliver reads the new values.
                editor.commit();
            }
            return response.code();
        });
    }

    public void getTrialStatus() {
        callWithKey("action_get_trial_status", (api, result) -> {
            Response<TrialStatus> response = send(api.getTrialStatus(), result);
            if (response.isSuccessful()) {
                // Missing dates are stored as empty strings, so after a refresh these keys never
                // hold null.
                preferences.edit()
                        .putString("SA_TRIAL_START", orEmpty(response.body().getStart()))
                        .putString("SA_TRIAL_END", orEmpty(response.body().getEnd()))
                        .commit();
            }
            return response.code();
        });
    }

    public void getUserSubscriptionInfo() {
        callWithKey("action_get_subscription", (api, result) -> {
            Response<UserSubscription> response = send(api.getUserSubscription(), result);
            if (response.isSuccessful()) {
                UserSubscription subscription = response.body();
                // All five values go in one commit. A refused call writes nothing, so the previous
                // subscription state stays.
                preferences.edit()
                        .putString("SA_SUB_VALID", orEmpty(subscription.getValidUntil()))
                        .putString("SA_SERV_TIME", orEmpty(subscription.getNow()))
                        .putString("SA_UPD_AT_TIME", orEmpty(subscription.getUpdatedAt()))
                        .putBoolean("SA_SUB_CANCELLED", subscription.isCancelled())
                        .putBoolean("SA_SUB_TRIAL", subscription.isTrial())
                        .commit();
            }
            return response.code();
        });
    }

    public void putSettings(SASettings settings) {
        // Only the status is reported; on a refusal the error body is in the bundle through send.
        callWithKey("action_put_settings", (api, result) -> send(api.putSettings(settings), result).code());
    }

    /** Tells the listeners "is_successful" and, when refused, the server's "bundle_error_body". */
    public void requestChangeUsername(ChangeUsernameModel model) {
        callWithKey("action_change_username", (api, result) -> {
            Response<Void> response = send(api.postChangeUsername(model), result);
            // false on any refusal. When the call throws, the key is never put and the status is
            // 0.
            result.putBoolean("is_successful", response.isSuccessful());
            return response.code();
        });
    }

    /** Asks the server to send the confirmation e-mail again. */
    public void requestVerifyEmail() {
        callWithKey("action_verify_email", (api, result) -> send(api.getEmailConfirmation(), result).code());
    }

    /**
     * After a login: keeps the account key the login answered ("bundle_api_key" of args) under the
     * username typed and marks the app logged in, then derives the two account keys from the
     * password on background tasks. Once both are stored the listener hears of it and a full sync
     * brings the account's data.
     */
    public void generateKeys(KeyStoreListener listener, Bundle args, String userName, String password) {
        // args must carry the key; otherwise getParcelable returns null and setUsername throws on
        // the caller's thread.
        ApiKey apiKey = args.getParcelable("bundle_api_key");
        // The username the user typed replaces the one in the login answer before the key is
        // saved.
        apiKey.setUsername(userName);
        // In one commit the account key goes in and the two remote secret keys stored earlier come
        // out.
        apiKey.saveToPreferences(preferences.edit())
                .remove("remote_secret_key").remove("remote_hmac_secret_key").commit();
        // AppSettings reads the preferences again so the getApiKey check in sync can see the new
        // key before the first sync is triggered.
        AppSettings.getInstance().reloadFromPreferences(preferences);
        AppSettings.getInstance().setLoggedIn(true);
        KeyStorageChecker checker = new KeyStorageChecker(preferences);
        // One count per key, held in an array so the lambda can change it. The first callback
        // takes it from 2 to 1 and the second from 1 to 0. At 0 the listener is told and then the
        // full sync starts. Each key is derived from the same password by its own SecretKeyStore
        // and task.
        int[] waiting = {2};
        KeyStoreListener bothStored = () -> {
            if (--waiting[0] == 0) {
                listener.onKeyStored();
                startFullSync();
            }
        };
        SecretKeyStore encryptionStore = new SecretKeyStore();
        encryptionStore.setTask(new KeyStoreTask(KeyStorageChecker.KeyType.ENCRIPTION, checker, bothStored));
        encryptionStore.storeEncryptionKey(password);
        SecretKeyStore hmacStore = new SecretKeyStore();
        hmacStore.setTask(new KeyStoreTask(KeyStorageChecker.KeyType.HMAC, checker, bothStored));
        hmacStore.storeHmacKey(password);
    }

    /** Marks this device as the account's active one. */
    public void activateDevice() {
        // Sent with the account key; only the status and any error body reach the listeners.
        callWithKey("action_activate_device", (api, result) ->
                send(api.putDeviceActivationStatus(new MobileDevice(true)), result).code());
    }

    /** After registration: the new account takes this device's settings. */
    public void putSettingsFirstly(SASettings settings) {
        // Plain delegation with the same action name "action_put_settings", so listeners cannot
        // tell it apart from putSettings.
        putSettings(settings);
    }

    /** Asks the server to mail password-reset instructions; 201 when it took the request. */
    public void resetPassword(String email) {
        // Uses the regular interface without a key, so it works while logged out and a 401 posts
        // no event. The User carries only the e-mail; every other field is null.
        execute("action_reset_password", RetrofitHelper.getRegularSyncRestInterface(), false, (api, result) ->
                send(api.postPasswordReset(new User(email, null, null, null, null, null, null, null)), result).code());
    }

    /** Sets the account's password; the new account key comes back under "bundle_api_key". */
    public void changePassword(ChangePasswordModel model) {
        callWithKey("action_change_password", (api, result) -> {
            Response<ApiKey> response = send(api.postUserChangePassword(model), result);
            if (response.isSuccessful()) {
                // The new key is only handed on; nothing is saved here.
                result.putParcelable("bundle_api_key", response.body());
            }
            return response.code();
        });
    }

    /** Keeps the phone number for two-factor sign-in; the server then sends a code to it. */
    public void register2fa(String phoneNumber) {
        // Reports only the status; the phone number is sent inside a CellPhoneModel.
        callWithKey("action_2fa_register", (api, result) ->
                send(api.register2fa(new CellPhoneModel(phoneNumber)), result).code());
    }

    /** Turns two-factor sign-in on or off with a code; refused with 487 for a wrong one. */
    public void switch2fa(boolean on, String code) {
        // Both the action name and the endpoint follow on, so listeners tell enabling from
        // disabling by "bundle_action".
        callWithKey(on ? "action_2fa_enable" : "action_2fa_disable", (api, result) -> {
            AuthyToken token = new AuthyToken(code);
            return send(on ? api.enable2fa(token) : api.disable2fa(token), result).code();
        });
    }

    /**
     * Forgets the account: the app is logged out at once; after the calls already queued (a sync
     * under way, for one) its key, the account state stored with it and the rows the server has
     * are dropped (the next login's sync brings them back). Rows never synced stay.
     */
    public void logout() {
        // Set at once on the calling thread, before any cleanup runs.
        AppSettings.getInstance().setLoggedIn(false);
        // Queued behind the calls already waiting on the single worker, so they run before the key
        // and the state are removed.
        executor.execute(() -> {
            SharedPreferences.Editor editor = preferences.edit();
            // The sync markers are removed too, so the first sync after the next login reads null
            // for both and pulls everything.
            for (String key : new String[]{ApiKey.PREF_KEY, ApiKey.PREF_USERNAME, "remote_secret_key",
                    "remote_hmac_secret_key", "SA_SUB_VALID", "SA_SERV_TIME", "SA_UPD_AT_TIME", "SA_SUB_CANCELLED",
                    "SA_SUB_TRIAL", "SA_TRIAL_START", "SA_TRIAL_END", "SA_EMAIL_VERIFIED", "SA_2FA_ENABLED",
                    KEY_LAST_SYNCED, KEY_HISTORY_SENT, "last_sync_datetime"}) {
                editor.remove(key);
            }
            editor.commit();
            // Runs only after the commit. The identity flag is read at this point, the same way a
            // sync reads it.
            new SyncDataStore(databaseHelper.getWritableDatabase(), isIdentitySynced()).dropSyncedRows();
            // Only AppSettings hears of the logout; no listener is called.
            mainHandler.post(() -> AppSettings.getInstance().reloadFromPreferences(preferences));
        });
    }

    private void login(String action, UserLoginModel loginModel) {
        execute(action, RetrofitHelper.getRegularSyncRestInterface(), false, (api, result) -> {
            Response<ApiKey> response = send(api.login(loginModel), result);
            if (response.isSuccessful()) {
                // Only handed on in the bundle; generateKeys stores it.
                result.putParcelable("bundle_api_key", response.body());
            }
            return response.code();
        });
    }

    private void sync(String action, boolean everything, boolean reset) {
        // Without a key nothing is queued, no listener is called and the in-progress flag stays
        // untouched.
        if (AppSettings.getInstance().getApiKey() == null) {
            return;
        }
        // Set before queuing, so it is already true while the sync waits behind other calls.
        AppSettings.getInstance().getSyncInProgress().setValue(true);
        callWithKey(action, (api, result) -> {
            try {
                return sync(api, result, everything, reset);
            } finally {
                // In a finally block, so the flag clears even when a step throws. It is posted,
                // since this line runs on the worker.
                AppSettings.getInstance().getSyncInProgress().postValue(false);
            }
        });
    }

    /**
     * Returns the status of the first refused call, or the pull's status when every step succeeds.
     * The stored markers move only on success.
     */
    private int sync(SyncRestInterface api, Bundle result, boolean everything, boolean reset) throws IOException {
        SyncDataStore store = new SyncDataStore(databaseHelper.getWritableDatabase(), isIdentitySynced());
        // The rows are dropped before collecting, so the pull below brings them back as the server
        // keeps them.
        if (reset) {
            store.dropSyncedRows();
        }
        // Read once and used both to collect changes and to pull, so the pull asks for what
        // changed since the previous successful sync.
        String lastSynced = everything ? null : preferences.getString(KEY_LAST_SYNCED, null);
        // Rows waiting for the server ids given in one round go in the next one.
        for (BulkModel bulk = store.collectChanges(lastSynced); bulk != null; bulk = store.collectChanges(lastSynced)) {
            Response<BulkModelFullData> sent = send(api.postFullBulk(bulk), result);
            // The first refused round ends the sync. Rounds already applied stay, and
            // KEY_LAST_SYNCED keeps its old value.
            if (!sent.isSuccessful()) {
                if (sent.code() == 400) {
                    // A missing error body leaves getString returning null, and Gson then returns
                    // null for the model.
                    result.putParcelable("bad_request_error_model", new Gson().fromJson(
                            result.getString("bundle_error_body"), BulkBadRequest.class));
                }
                return sent.code();
            }
            // Applied before the next collectChanges, so the next round can use the server ids
            // just given.
            store.applySent(bulk, sent.body());
        }
        // Only history newer than the stored marker is collected; when no marker exists, null is
        // passed.
        List<HistoryItem> history = store.collectHistory(preferences.getString(KEY_HISTORY_SENT, null));
        if (!history.isEmpty()) {
            Response<?> sent = send(api.postMultipleHistoryBulk(new HistoryBulkRequest(history)), result);
            if (!sent.isSuccessful()) {
                return sent.code();
            }
            // Picks the greatest date by String.compareTo, so the marker is the newest only for a
            // format whose text order matches time order.
            String latest = null;
            for (HistoryItem item : history) {
                latest = latest == null || item.getRecentConnectionDate().compareTo(latest) > 0
                        ? item.getRecentConnectionDate() : latest;
            }
            // Moved only after the server has taken the whole batch.
            preferences.edit().putString(KEY_HISTORY_SENT, latest).commit();
        }
        Response<BulkModelFullData> changes = send(api.fullDataLastSynced(lastSynced), result);
        if (!changes.isSuccessful()) {
            return changes.code();
        }
        // Applied before the history pages, so a refused page leaves these rows pulled but the
        // markers unchanged.
        store.applyChanges(changes.body());
        for (int offset = 0; ; offset += HISTORY_PAGE) {
            Response<HistoryPageResponse> page = send(api.getHistoryPaginated(HISTORY_PAGE, offset), result);
            if (!page.isSuccessful()) {
                return page.code();
            }
            store.applyHistory(page.body().getObjects());
            // A count of 0 ends the loop after the first page, since 0 + 100 >= 0.
            if (offset + HISTORY_PAGE >= page.body().getCount()) {
                break;
            }
        }
        // The server's "now" becomes the next pull's filter, so the device clock plays no part in
        // it. "last_sync_datetime" holds the local clock, formatted.
        preferences.edit()
                .putString(KEY_LAST_SYNCED, changes.body().getNow())
                .putString("last_sync_datetime", SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date()))
                .commit();
        // The status reported is the pull's.
        return changes.code();
    }

    /** Runs a call made with the stored account key; without a key (logged out) nothing is sent. */
    private void callWithKey(String action, Request request) {
        // Without a key nothing is sent and no listener hears of it.
        if (AppSettings.getInstance().getApiKey() != null) {
            execute(action, RetrofitHelper.getRestInterfacev3(), true, request);
        }
    }

    /**
     * Package-private so SynchronizationApiAdapter can run its calls without a key on the same
     * worker.
     */
    void execute(String action, SyncRestInterface api, boolean withKey, Request request) {
        executor.execute(() -> {
            // Each call gets a new bundle; "bundle_action" tells listeners which call answered.
            Bundle result = new Bundle();
            result.putString("bundle_action", action);
            int code;
            try {
                code = request.run(api, result);
            } catch (IOException | RuntimeException e) {
                // 0 means there was no HTTP answer: either a network failure or a
                // RuntimeException, such as one raised by a missing body.
                code = 0;
            }
            // Copied into an effectively final local so the lambda can use it.
            int status = code;
            mainHandler.post(() -> deliver(status, result, withKey));
        });
    }

    private void deliver(int code, Bundle result, boolean withKey) {
        // Runs before the listeners, so they and AppSettings agree on what the call stored.
        AppSettings.getInstance().reloadFromPreferences(preferences);
        // Applies only to calls sent with the account key; a 401 from login or registration
        // reaches the listeners alone.
        if (code == 401 && withKey) {
            EventBus.getInstance().post(new UnauthorizedApiResponseEvent());
        }
        for (SyncCallbackResultReceiver listener : listeners) {
            listener.onServiceCallback(code, result);
        }
    }

    /** Sends the call and keeps the error body of a refused one under "bundle_error_body". */
    static <T> Response<T> send(Call<T> call, Bundle result) throws IOException {
        // Blocks the worker until the answer arrives; throws IOException when none arrives.
        Response<T> response = call.execute();
        if (!response.isSuccessful() && response.errorBody() != null) {
            // The body can be read only once, so it is kept as a string in the bundle.
            result.putString("bundle_error_body", response.errorBody().string());
        }
        return response;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
