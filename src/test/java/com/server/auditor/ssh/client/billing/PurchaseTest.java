/*
 * Robolectric tests that drive the purchase dialog, the premium features screen and the Amazon
 * purchase listener against a loopback account server and hand-built store responses. Helpers log
 * an account in through the sync service and build Amazon receipts and responses, while a
 * TokenEvents subscriber on the app's event bus records what the Amazon listener posts. The tests
 * check which dialogs, started intents, toasts and preference keys each step leaves behind, and
 * that premium never turns on.
 */
package com.server.auditor.ssh.client.billing;

import static com.server.auditor.ssh.client.navigation.MainScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.core.PasswordHasher;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.utils.EventBus;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.accountserver.AccountServer;

/**
 * The purchase screen and the billing backends as they answer here: no store app, no purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Read from the app component when each test instance is made, so the tests and logIn use the
     * same preferences the app reads.
     */
    private final SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();

    private static DialogFragment dialog(AppCompatActivity activity, String tag) {
        // findFragmentByTag returns null when no fragment has the tag, which lets a test assert
        // that a dialog is gone.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Registers an account on the server and logs in, as the login screen does. */
    private void logIn(AccountServer server) throws Exception {
        // The API is pointed at the server before any request, and commit() finishes the write
        // first.
        preferences.edit().putString(RetrofitHelper.PREF_BASE_URL, "http://127.0.0.1:" + server.port() + "/").commit();
        SyncServiceHelper sync = AppComponent.getInstance().getSyncServiceHelper();
        List<Bundle> results = new ArrayList<>();
        // Each finished sync request adds its result bundle, so the registration's lands at index
        // 0 and the login's at index 1; await waits on that count.
        sync.addListener((code, data) -> results.add(data));
        // The same hash fills both password fields of the registration and is the login password,
        // so the login matches the new account.
        String hash = PasswordHasher.hash("secret");
        AppComponent.getInstance().getSynchronizationApiAdapter()
                .registration(new User("jane@example.org", hash, hash, null, null, null, null, null));
        await("timed out", () -> results.size() == 1);
        sync.startLogin(new UserLoginModel("jane@example.org", hash));
        await("timed out", () -> results.size() == 2);
        // The API key comes from the login's bundle; it is stored, the logged-in flag set, and the
        // settings reloaded so they pick the key up.
        ApiKey key = results.get(1).getParcelable("bundle_api_key");
        key.saveToPreferences(preferences.edit()).commit();
        AppSettings.getInstance().setLoggedIn(true);
        AppSettings.getInstance().reloadFromPreferences(preferences);
    }

    @Test
    public void thePurchaseScreenListsTheFeaturesAndShowsAScreenshot() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // As the settings open it.
        BillingHelper.open(activity);
        // Idling the main looper runs the dialog fragment's pending transaction, so it can then be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) dialog(activity, "dialog_purchase").getDialog()
                .findViewById(R.id.in_app_billing_listView);
        assertEquals(16, list.getExpandableListAdapter().getGroupCount());
        // Rows are laid out asynchronously, so the test waits until at least one exists.
        await("timed out", () -> list.getChildCount() > 0);
        assertEquals("Sync", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Clicking group 0 expands it, so its child row appears as list child 1 right under the
        // Sync header.
        list.performItemClick(list.getChildAt(0), 0, 0);
        await("timed out", () -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.child) != null);
        assertEquals(activity.getString(R.string.sync_feature_desc_child),
                ((TextView) list.getChildAt(1).findViewById(R.id.child)).getText().toString());
        // Clicking the child opens the full-screen dialog whose argument names the Sync screenshot
        // drawable.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment screenshot = dialog(activity, "full_screen");
        assertTrue(screenshot.getDialog().isShowing());
        assertEquals(R.drawable.pro_sync_screen_framed, screenshot.getArguments().getInt("extra_image_id"));
        // A click on the screenshot closes it; after idling, its fragment is removed and the tag
        // lookup returns null.
        screenshot.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity, "full_screen"));
    }

    @Test
    public void buyFindsNoStoreAndRestoreFindsNoPurchase() throws Exception {
        AccountServer server = AccountServer.start(0);
        try {
            logIn(server);
            // This screen puts up the purchase dialog by itself once the main looper idles.
            AppCompatActivity screen = Robolectric.buildActivity(TermiusPremiumFeaturesListActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment purchase = dialog(screen, "dialog_purchase");

            // Google Play's billing service is not on this machine: Buy goes to the web page.
            purchase.getDialog().findViewById(R.id.buttonYearly).performClick();
            // Robolectric records the started intent instead of running it, so its action and path
            // can be read here.
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals("/subscription", next.getData().getPath());
            assertFalse(AppSettings.getInstance().isPremium());

            // The screen's restore found no store purchase. One handed to the account as the flow
            // hands a store's is refused by the server, and the screen says so.
            AppComponent.getInstance().getSubscriptionApi().updateSubscription(screen, "token", "annual_29.9");
            // await polls until the purchase dialog fragment is detached, the sign that the
            // server's refusal was handled; only then is the toast checked.
            await("timed out", () -> !purchase.isAdded());
            assertEquals(screen.getString(R.string.subscription_not_restored), ShadowToast.getTextOfLatestToast());
            assertFalse(AppSettings.getInstance().isPremium());
        } finally {
            server.close();
        }
    }

    /** Keeps what the Amazon listener posts. */
    public static class TokenEvents {
        /**
         * Receipt ids in the order they were posted.
         */
        final List<String> receipts = new ArrayList<>();

        @Subscribe
        public void onToken(AmazonPurchaseListener.AmazonTokenEvent event) {
            receipts.add(event.getReceiptId3());
        }
    }

    private static Receipt receipt(String id, Date cancelled) {
        // Every receipt is an annual subscription bought now; a null cancel date makes an active
        // one, a date a cancelled one.
        return new ReceiptBuilder().setReceiptId(id).setSku("termius_annual_29.9")
                .setProductType(ProductType.SUBSCRIPTION).setPurchaseDate(new Date()).setCancelDate(cancelled).build();
    }

    /**
     * The same user and marketplace on every built response.
     */
    private static final UserData USER = new UserDataBuilder().setUserId("amazon-user").setMarketplace("US").build();

    private static PurchaseUpdatesResponse updates(Receipt receipt) {
        // A successful single page: hasMore is false, so there is no further page to fetch.
        return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(USER).setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setReceipts(Collections.singletonList(receipt)).setHasMore(false).build();
    }

    private static PurchaseResponse purchase(PurchaseResponse.RequestStatus status) {
        // Only the status varies; no receipt is attached.
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(USER).setRequestStatus(status).build();
    }

    @Test
    public void theAmazonAnswersLeavePremiumOff() throws Exception {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        AmazonPurchaseListener listener = new AmazonPurchaseListener(activity);
        TokenEvents events = new TokenEvents();
        EventBus.getInstance().register(events);
        try {
            // A failed purchase and a cancelled receipt leave no stored SKU, post no token and
            // start no screen.
            listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.FAILED));
            listener.onPurchaseUpdatesResponse(updates(receipt("cancelled", new Date())));
            assertFalse(preferences.contains("sa_pro_subscription_sku"));
            assertTrue(events.receipts.isEmpty());
            assertNull(shadowOf(activity).getNextStartedActivity());

            // Already bought elsewhere: the subscription is kept for the account made next.
            listener.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED));
            assertEquals("termius_annual_29.9", preferences.getString("sa_pro_subscription_sku", null));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("sa_action_registration", next.getAction());

            // An active receipt posts its id as a token event, and posting it alone does not make
            // the account premium.
            listener.onPurchaseUpdatesResponse(updates(receipt("active", null)));
            assertEquals(Collections.singletonList("active"), events.receipts);
            assertFalse(AppSettings.getInstance().isPremium());
        } finally {
            // Unregistered in finally so the subscriber does not keep receiving events in later
            // tests.
            EventBus.getInstance().unregister(events);
        }
    }
}
