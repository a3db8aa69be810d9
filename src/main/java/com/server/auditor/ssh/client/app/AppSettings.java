/*
 * Singleton loaded from the shared preferences when created and again on each
 * reloadFromPreferences, which copies every key into fields and pushes fresh values to the
 * LiveData. Most getters read those cached fields rather than the preferences, so a write made
 * elsewhere shows only after a reload; setLoggedIn is the one method that writes back. isPremium
 * is recomputed on each call from the cached end date and server time, while premiumStatus holds
 * the value from the last reload. The sync, relogin and pro-feature checks are all built from
 * isLoggedIn and isPremium.
 */
package com.server.auditor.ssh.client.app;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import java.text.ParseException;

/**
 * App state kept in the shared preferences, read on start. The login state is also offered as
 * LiveData for the screens that follow it, as is the sync state, which lasts only while the app
 * runs.
 *
 * The account state (subscription, trial, e-mail verification) is what the account and sync code
 * stores in the preferences; it is read again on every reload, and nothing here writes it. The
 * premium state and the pro features depend only on a stored subscription or trial that has not
 * ended: without one they stay locked.
 */
public class AppSettings {

    /**
     * The only key this class writes, through setLoggedIn; the other keys are only read here.
     */
    private static final String KEY_LOGGED_IN = "is_logged_in";
    // The end of the paid subscription or trial, and the server's time when it was fetched
    // (ISO, UTC).
    private static final String KEY_SUBSCRIPTION_VALID_UNTIL = "SA_SUB_VALID";
    private static final String KEY_SERVER_TIME = "SA_SERV_TIME";
    private static final String KEY_SUBSCRIPTION_CANCELLED = "SA_SUB_CANCELLED";
    private static final String KEY_SUBSCRIPTION_TRIAL = "SA_SUB_TRIAL";
    private static final String KEY_TRIAL_START = "SA_TRIAL_START";
    private static final String KEY_TRIAL_END = "SA_TRIAL_END";
    private static final String KEY_EMAIL_VERIFIED = "SA_EMAIL_VERIFIED";

    /**
     * Null until initialize runs from TermiusApplication.onCreate.
     */
    private static AppSettings instance;

    private final SharedPreferences preferences;
    /**
     * Also serves as the cached login flag that isLoggedIn and setLoggedIn read and write.
     */
    private final MutableLiveData<Boolean> loggedInState = new MutableLiveData<>();
    /**
     * Nothing in this class sets it, so it holds null until outside code sets a value.
     */
    private final MutableLiveData<Boolean> syncInProgress = new MutableLiveData<>();
    private final MutableLiveData<Boolean> premiumStatus = new MutableLiveData<>();
    private final MutableLiveData<Boolean> navHeaderUpdates = new MutableLiveData<>();
    private final MutableLiveData<String> userInfo = new MutableLiveData<>();
    private ApiKey apiKey;
    private String subscriptionValidUntil;
    private String serverTime;
    private boolean subscriptionCancelled;
    private boolean trialUser;
    private String trialStartDate;
    private String trialEndDate;
    private boolean emailVerified;
    private Analytics analytics;

    private AppSettings(SharedPreferences preferences) {
        // Kept so that setLoggedIn writes to the same preferences the state was loaded from.
        this.preferences = preferences;
        reloadFromPreferences(preferences);
    }

    /** Called by the application on start. */
    static void initialize(SharedPreferences preferences) {
        instance = new AppSettings(preferences);
    }

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * Reads the stored state again, for example after another screen or the account code wrote
     * the preferences, and tells the observers: the premium state, the account's username and a
     * refresh of the navigation header.
     */
    public void reloadFromPreferences(SharedPreferences preferences) {
        // MutableLiveData.setValue throws off the main thread, so this method, the constructor and
        // setLoggedIn must run on it.
        loggedInState.setValue(preferences.getBoolean(KEY_LOGGED_IN, false));
        String key = preferences.getString(ApiKey.PREF_KEY, null);
        // A stored key without a username gives an ApiKey whose username is null; with no stored
        // key the result is null whatever username is stored.
        apiKey = key == null ? null : new ApiKey(preferences.getString(ApiKey.PREF_USERNAME, null), key);
        // Empty defaults are meaningful: getSubscriptionTimeLeft reads an empty end date as no
        // subscription and an empty server time as a signal to use the device clock.
        subscriptionValidUntil = preferences.getString(KEY_SUBSCRIPTION_VALID_UNTIL, "");
        serverTime = preferences.getString(KEY_SERVER_TIME, "");
        subscriptionCancelled = preferences.getBoolean(KEY_SUBSCRIPTION_CANCELLED, false);
        trialUser = preferences.getBoolean(KEY_SUBSCRIPTION_TRIAL, false);
        trialStartDate = preferences.getString(KEY_TRIAL_START, "");
        trialEndDate = preferences.getString(KEY_TRIAL_END, "");
        emailVerified = preferences.getBoolean(KEY_EMAIL_VERIFIED, false);
        // Runs after every field above is loaded, because isPremium reads the fresh end date and
        // server time.
        premiumStatus.setValue(isPremium());
        userInfo.setValue(apiKey == null ? null : apiKey.getUsername());
        // The value carries no information; setValue notifies observers every time, even when the
        // value is true again.
        navHeaderUpdates.setValue(true);
    }

    /**
     * The account key stored at login, as last read from the preferences; null without one. It
     * carries the account's username, which the profile screens show and change.
     */
    public ApiKey getApiKey() {
        return apiKey;
    }

    public boolean isLoggedIn() {
        // Boolean.TRUE.equals turns a null value into false instead of unboxing it.
        return Boolean.TRUE.equals(loggedInState.getValue());
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
        // The preference is written with apply, so the disk write happens later, but the LiveData
        // changes at once.
        loggedInState.setValue(loggedIn);
    }

    public LiveData<Boolean> getLoggedInState() {
        return loggedInState;
    }

    /** Whether a sync runs now; the sync handlers set it, the lists show it as refreshing. */
    public MutableLiveData<Boolean> getSyncInProgress() {
        return syncInProgress;
    }

    /** The account's username, set on every reload (null without an account key). */
    public LiveData<String> getUserInfoLiveData() {
        return userInfo;
    }

    /** Fires on every reload of the stored state, so the navigation header redraws. */
    public LiveData<Boolean> getNavHeaderUpdates() {
        return navHeaderUpdates;
    }

    /** Keeps the analytics instance the main screen created; nothing here sends through it yet. */
    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * The time the stored subscription or trial has left, in milliseconds, or null when none is
     * stored or its dates cannot be read. As in TimeUtils.getSubscriptionDaysLeft, the stored
     * server time is the reference when there is one, so a device clock set back cannot prolong
     * it; without one, the device clock is.
     */
    private Long getSubscriptionTimeLeft() {
        if (TextUtils.isEmpty(subscriptionValidUntil)) {
            return null;
        }
        try {
            // Worked example: if the end date parses to 1,000,000 ms and the stored server time to
            // 400,000 ms, 600,000 ms is left, and the device clock is not read at all.
            long now = TextUtils.isEmpty(serverTime)
                    ? System.currentTimeMillis() : TimeUtils.parseIsoUtcMillis(serverTime);
            // If either date fails to parse, the method returns null; isPremium and
            // isSubscriptionExpired then both return false.
            return TimeUtils.parseIsoUtcMillis(subscriptionValidUntil) - now;
        } catch (ParseException e) {
            return null;
        }
    }

    /** True only while a stored paid subscription or trial has not ended. */
    public boolean isPremium() {
        Long timeLeft = getSubscriptionTimeLeft();
        // A remainder of exactly 0 counts as ended: premium needs more than 0, and
        // isSubscriptionExpired takes the 0-or-less side, so the two are never true together.
        return timeLeft != null && timeLeft > 0;
    }

    /** The premium state as of the last reload, for the screens that follow it. */
    public LiveData<Boolean> getPremiumStatus() {
        return premiumStatus;
    }

    /** A subscription or trial was stored and has ended; false when there never was one. */
    public boolean isSubscriptionExpired() {
        Long timeLeft = getSubscriptionTimeLeft();
        return timeLeft != null && timeLeft <= 0;
    }

    /** The stored subscription will not renew: it expires at its end instead. */
    public boolean isSubscriptionCancelled() {
        return subscriptionCancelled;
    }

    /** The stored subscription is a trial (also once it has ended). */
    public boolean isTrialUser() {
        return trialUser;
    }

    /** The account has had a trial, so it cannot start one again. */
    public boolean isTrialUsed() {
        // Either flag is enough: a stored trial start date marks the trial as used even when the
        // trial flag is false.
        return trialUser || !TextUtils.isEmpty(trialStartDate);
    }

    /** The start of the account's trial as stored (UTC); empty without one. */
    public String getTrialStartDate() {
        return trialStartDate;
    }

    /** The end of the account's trial as stored (UTC); empty without one. */
    public String getTrialEndDate() {
        return trialEndDate;
    }

    /** The account's e-mail address has been confirmed. */
    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** Sync needs a logged-in account with premium. */
    public boolean isSyncEnabled() {
        // Both parts are evaluated on each call from cached state, so this follows setLoggedIn at
        // once but follows a newly stored subscription only after a reload.
        return isLoggedIn() && isPremium();
    }

    /** Without sync the navigation header shows no sync status. */
    public boolean isSyncStatusHidden() {
        return !isSyncEnabled();
    }

    /** A rejected key asks for the password again only while an account is logged in. */
    public boolean isReloginSuppressed() {
        // Returns true when no account is logged in.
        return !isLoggedIn();
    }

    // The pro features below are unlocked exactly while isPremium() holds.

    /** Autocomplete in the terminal. */
    public boolean isAutocompleteEnabled() {
        return isPremium();
    }

    /** Reading the shell history for autocomplete. */
    public boolean isHistoryParsingAvailable() {
        return isPremium();
    }

    /** Startup snippets. */
    public boolean isSnippetsEnabled() {
        return isPremium();
    }

    /** Several terminal sessions in tabs. */
    public boolean isMultiTabModeEnabled() {
        return isPremium();
    }

    /** The terminal's tab bar. */
    public boolean isTabsVisible() {
        return isPremium();
    }

    /** The extra keys of the terminal's key bar. */
    public boolean isExtraKeysEnabled() {
        return isPremium();
    }

    /** Discovery of hosts on the local network. */
    public boolean isLocalDiscoveryEnabled() {
        return isPremium();
    }

    /** Searching the local network for a host's address in the host editor. */
    public boolean isLocalHostsSearchEnabled() {
        return isPremium();
    }

    /** Host chaining (jump hosts) in the host editor. */
    public boolean isChainingAvailable() {
        return isPremium();
    }

    /**
     * Returns the same value as isChainingAvailable; this class draws no distinction between the
     * two.
     */
    public boolean isChainingEnabled() {
        return isPremium();
    }

    /** The host editor's pro rows (proxy, startup snippet). */
    public boolean isFeatureAvailable() {
        return isPremium();
    }

    /**
     * Returns the same value as isFeatureAvailable.
     */
    public boolean isFeatureEnabled() {
        return isPremium();
    }
}
