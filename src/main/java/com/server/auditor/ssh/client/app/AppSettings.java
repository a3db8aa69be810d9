package com.server.auditor.ssh.client.app;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

/**
 * App state kept in the shared preferences, read on start. The login state is also offered as
 * LiveData for the screens that follow it, as is the sync state, which lasts only while the app
 * runs.
 */
public class AppSettings {

    private static final String KEY_LOGGED_IN = "is_logged_in";

    private static AppSettings instance;

    private final SharedPreferences preferences;
    private final MutableLiveData<Boolean> loggedInState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> syncInProgress = new MutableLiveData<>();
    private ApiKey apiKey;

    private AppSettings(SharedPreferences preferences) {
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

    /** Reads the stored state again, for example after another screen wrote the preferences. */
    public void reloadFromPreferences(SharedPreferences preferences) {
        loggedInState.setValue(preferences.getBoolean(KEY_LOGGED_IN, false));
        String key = preferences.getString(ApiKey.PREF_KEY, null);
        apiKey = key == null ? null : new ApiKey(preferences.getString(ApiKey.PREF_USERNAME, null), key);
    }

    /** The account key stored at login, as last read from the preferences; null without one. */
    public ApiKey getApiKey() {
        return apiKey;
    }

    public boolean isLoggedIn() {
        return Boolean.TRUE.equals(loggedInState.getValue());
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
        loggedInState.setValue(loggedIn);
    }

    public LiveData<Boolean> getLoggedInState() {
        return loggedInState;
    }

    /** Whether a sync runs now; the sync handlers set it, the lists show it as refreshing. */
    public MutableLiveData<Boolean> getSyncInProgress() {
        return syncInProgress;
    }
}
