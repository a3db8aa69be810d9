/*
 * Robolectric tests for how AppSettings derives premium, expiry, cancellation, trial and feature
 * flags from subscription values in shared preferences. Each case writes the raw preference
 * values, reloads the settings from them and checks the flags, with store() also requiring
 * isPremium to agree with the days-left count from TimeUtils. The last test writes preferences,
 * reruns the application's onCreate and checks that the reloaded state and its live data follow,
 * including an observer seeing premium drop.
 */
package com.server.auditor.ssh.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static String iso(long millis) {
        // UTC timestamps to whole seconds with no zone suffix; milliseconds are dropped, so a
        // value read back can be up to a second early.
        return TimeUtils.createUtcFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis));
    }

    /** Stores what the account code stores for a subscription, then reloads the settings. */
    private static AppSettings store(String validUntil, String serverTime, boolean cancelled) {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        // clear() first so no key from an earlier case leaks in; a null argument leaves that key
        // unset.
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (validUntil != null) {
            editor.putString("SA_SUB_VALID", validUntil);
        }
        if (serverTime != null) {
            editor.putString("SA_SERV_TIME", serverTime);
        }
        editor.putBoolean("SA_SUB_CANCELLED", cancelled).commit();
        AppSettings settings = AppSettings.getInstance();
        settings.reloadFromPreferences(preferences);
        // The profile screen counts the days left from the same values: both must agree.
        assertEquals(settings.isPremium(), TimeUtils.getSubscriptionDaysLeft() > 0);
        return settings;
    }

    @Test
    public void premiumOnlyWhileAStoredSubscriptionHasNotEnded() {
        long now = System.currentTimeMillis();

        AppSettings none = store(null, null, false);
        assertFalse(none.isPremium());
        // With no stored end date the subscription is neither active nor expired.
        assertFalse(none.isSubscriptionExpired());
        assertFalse(none.isAutocompleteEnabled());
        // An end date that does not parse counts as no subscription.
        assertFalse(store("not a date", null, false).isPremium());

        AppSettings active = store(iso(now + 10 * DAY), null, false);
        assertTrue(active.isPremium());
        assertTrue(active.isChainingAvailable());
        assertFalse(active.isSubscriptionExpired());
        assertFalse(active.isSubscriptionCancelled());
        // Sync needs both an active subscription and the logged-in flag.
        assertFalse(active.isSyncEnabled());
        active.setLoggedIn(true);
        assertTrue(active.isSyncEnabled());

        // Cancelled only marks it as not renewing: with ten days still left it stays premium.
        AppSettings cancelled = store(iso(now + 10 * DAY), iso(now), true);
        assertTrue(cancelled.isPremium());
        assertTrue(cancelled.isSubscriptionCancelled());

        // Ended a day ago and no server time stored, so the device clock decides.
        AppSettings endedByDeviceClock = store(iso(now - DAY), null, false);
        assertFalse(endedByDeviceClock.isPremium());
        assertTrue(endedByDeviceClock.isSubscriptionExpired());
        assertFalse(endedByDeviceClock.isSyncEnabled());

        // The device clock says ten days are left, the server's clock says it ended: it ended.
        AppSettings endedByServerClock = store(iso(now + 10 * DAY), iso(now + 11 * DAY), false);
        assertFalse(endedByServerClock.isPremium());
        assertTrue(endedByServerClock.isSubscriptionExpired());
        // Snippets turn off with the expiry as well.
        assertFalse(endedByServerClock.isSnippetsEnabled());
    }

    @Test
    public void trialStateFollowsTheStoredTrial() {
        long now = System.currentTimeMillis();
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        AppSettings settings = AppSettings.getInstance();
        // A fresh install has neither a current nor a past trial.
        assertFalse(settings.isTrialUser());
        assertFalse(settings.isTrialUsed());

        // A seven-day trial that began four days ago and ends, like the subscription, three days
        // from now.
        preferences.edit().putString("SA_SUB_VALID", iso(now + 3 * DAY)).putBoolean("SA_SUB_TRIAL", true)
                .putString("SA_TRIAL_START", iso(now - 4 * DAY)).putString("SA_TRIAL_END", iso(now + 3 * DAY))
                .commit();
        settings.reloadFromPreferences(preferences);
        assertTrue(settings.isTrialUser());
        assertTrue(settings.isTrialUsed());
        assertTrue(settings.isPremium());
        // Compared as doubles with a 1000 ms tolerance because iso() drops the milliseconds of
        // now.
        assertEquals((double) (now + 3 * DAY), (double) TimeUtils.parseUtcMillis(settings.getTrialEndDate()), 1000);

        // The trial ends: still a trial account, no longer premium.
        preferences.edit().putString("SA_SUB_VALID", iso(now - DAY)).commit();
        settings.reloadFromPreferences(preferences);
        assertTrue(settings.isTrialUser());
        assertFalse(settings.isPremium());
        // Only SA_SUB_VALID moved into the past while SA_TRIAL_END is still three days ahead, so
        // expiry follows the subscription end date even for a trial account.
        assertTrue(settings.isSubscriptionExpired());
    }

    @Test
    public void accountStateSurvivesARestartAndReachesObservers() {
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        // Written straight to preferences with no settings call, so only the load in onCreate can
        // make them visible.
        preferences.edit().putString("SA_SUB_VALID", iso(System.currentTimeMillis() + 30 * DAY))
                .putBoolean("SA_SUB_CANCELLED", true).putBoolean("SA_EMAIL_VERIFIED", true)
                .putString("api_key_username", "ann@example.com").putString("api_key", "k3y").commit();

        RuntimeEnvironment.getApplication().onCreate();

        AppSettings settings = AppSettings.getInstance();
        assertTrue(settings.isPremium());
        assertTrue(settings.isSubscriptionCancelled());
        assertTrue(settings.isEmailVerified());
        assertEquals(Boolean.TRUE, settings.getPremiumStatus().getValue());
        // The user-info live data carries the stored username.
        assertEquals("ann@example.com", settings.getUserInfoLiveData().getValue());

        final Boolean[] premium = new Boolean[1];
        // Observing first, then removing the end date and reloading, shows that a reload pushes
        // the new premium value, false, to observers.
        settings.getPremiumStatus().observeForever(value -> premium[0] = value);
        preferences.edit().remove("SA_SUB_VALID").commit();
        settings.reloadFromPreferences(preferences);
        assertEquals(Boolean.FALSE, premium[0]);
    }
}
