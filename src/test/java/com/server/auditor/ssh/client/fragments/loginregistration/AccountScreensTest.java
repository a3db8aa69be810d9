/*
 * Exercises the account screens through Robolectric against a local account server stub, tapping
 * and typing as a user would. Before each test a fresh server starts on a free port, and its base
 * URL is written into the app's shared preferences so the app's Retrofit client reaches it.
 * Helpers open LoginActivity in registration or login mode, type into fields, click, and then poll
 * with MainScreen.await. Most tests call register() first, so they start out logged in. After each
 * test every screen opened through MainScreen is closed and the server is stopped.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static com.server.auditor.ssh.client.navigation.MainScreen.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.app.changepassword.LogoutHelper;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.valmenex.terminal.transport.ssh.TestSshServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;

import stubs.accountserver.AccountServer;

/**
 * The account screens against the account server replacement on 127.0.0.1, driven as a person
 * would.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Shared by registration and every later login, so a login after register() matches the stored
     * account.
     */
    private static final String EMAIL = "jane@example.org";
    private static final String PASSWORD = "correct horse battery staple";

    /**
     * Gives the SSH test server a new directory for each test; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taken from the app component when the test instance is built, so every write below goes to
     * the preferences the app reads.
     */
    private final SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port; port() reads it back.
        server = AccountServer.start(0);
        // commit() stores the value synchronously, so it is in place before any screen builds a
        // request. The trailing slash keeps the string a valid Retrofit base URL.
        preferences.edit().putString(RetrofitHelper.PREF_BASE_URL, "http://127.0.0.1:" + server.port() + "/").commit();
    }

    @After
    public void stopServer() {
        // Screens launched through MainScreen are closed first, then the server, which is started
        // anew for the next test.
        MainScreen.closeAll();
        server.close();
    }

    /**
     * The intent action picks the screen's mode; these tests use "sa_action_registration" and
     * "sa_action_login". setup() runs create, start and resume, so the views exist on return.
     */
    private static ActivityController<LoginActivity> open(String action) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LoginActivity.class);
        return Robolectric.buildActivity(LoginActivity.class, intent.setAction(action)).setup();
    }

    /** Waits until the screen finishes and then destroys it, as Android would. */
    private static void awaitFinish(ActivityController<?> screen) throws Exception {
        // isFinishing turns true only when the screen finishes after a successful request. On a
        // failed request it stays false, and await fails with "timed out".
        await("timed out", screen.get()::isFinishing);
        // The controller steps run in lifecycle order; each one expects the state the previous one
        // left.
        screen.pause().stop().destroy();
    }

    /**
     * Returns the field so a caller can read its error afterwards.
     */
    private static EditText type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * Reads the colour of a view whose background is a plain ColorDrawable; the cast throws for
     * any other drawable. The segment views change colour as the password is typed.
     */
    private static int segment(Activity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    /** Registers through the registration screen, which logs in. */
    private void register() throws Exception {
        ActivityController<LoginActivity> screen = open("sa_action_registration");
        type(screen.get(), R.id.editTextLogin, EMAIL);
        type(screen.get(), R.id.editTextPassword, PASSWORD);
        // The same button submits the form in registration mode.
        screen.get().findViewById(R.id.login_button).performClick();
        awaitFinish(screen);
    }

    /** Logs in through the login screen; returns it, finished when the login went through. */
    private ActivityController<LoginActivity> logIn(String password) {
        // Does not wait: a caller waits for the screen to finish on success, or for an error on
        // the password field on failure.
        ActivityController<LoginActivity> screen = open("sa_action_login");
        type(screen.get(), R.id.editTextLogin, EMAIL);
        type(screen.get(), R.id.editTextPassword, password);
        screen.get().findViewById(R.id.login_button).performClick();
        return screen;
    }

    /** Waits for a dialog asking for a text, other than the one given. */
    private static AlertDialog awaitDialog(AlertDialog previous) throws Exception {
        // ShadowAlertDialog keeps returning the last dialog shown, so a follow-up dialog is told
        // apart from the earlier one by identity. The editTextDialog check skips dialogs that have
        // no text field. Passing null accepts any such dialog.
        await("timed out", () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != previous && latest.isShowing() && latest.findViewById(R.id.editTextDialog) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types the text into the dialog and sends it. */
    private static AlertDialog send(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText(text);
        // The same dialog is returned so the caller can pass it as "previous" when waiting for the
        // next one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Counts hosts titled 'Web', the title every test here gives its host.
     */
    private static int hostCount() {
        return AppComponent.getInstance().getHostsDBAdapter().getItemCount("title = 'Web'");
    }

    @Test
    public void registrationLogsInWithTheEmail() throws Exception {
        ActivityController<LoginActivity> screen = open("sa_action_registration");
        Activity activity = screen.get();
        // The two colours the first and fourth segments are expected to reach for weak and strong
        // input.
        int red = ContextCompat.getColor(activity, R.color.termius_red_accent);
        int green = ContextCompat.getColor(activity, R.color.alt_accent);

        // An address with no at sign plus a three-letter password: the first segment turns red,
        // and submitting puts the format error on the email field.
        EditText email = type(activity, R.id.editTextLogin, "jane.example.org");
        type(activity, R.id.editTextPassword, "abc");
        await("timed out", () -> segment(activity, R.id.view1) == red);
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(activity.getString(R.string.error_incorrect_format), email.getError().toString());

        type(activity, R.id.editTextLogin, EMAIL);
        type(activity, R.id.editTextPassword, PASSWORD);
        // With the valid pair, the fourth segment turns green before the form is sent.
        await("timed out", () -> segment(activity, R.id.view4) == green);
        activity.findViewById(R.id.login_button).performClick();
        awaitFinish(screen);
        assertTrue(AppSettings.getInstance().isLoggedIn());
        // The stored API key carries the registered email as its username.
        assertEquals(EMAIL, AppSettings.getInstance().getApiKey().getUsername());
        assertFalse(AppSettings.getInstance().isPremium());
    }

    @Test
    public void aTrialSignupFromTheWelcomeScreenLogsInWithoutPremium() throws Exception {
        // The first start of an install in the experiment's trial group shows the welcome screen.
        preferences.edit().putString("key_purchase_flow_a_b_type", "a_type").commit();
        ActivityController<SshNavigationDrawerActivity> main = MainScreen.launch();
        // Robolectric records started intents but does not start the activities, so each follow-up
        // screen is built by hand from its captured intent.
        Intent welcomeIntent = MainScreen.nextStartedIntent(WelcomeActivity.class);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        ArrayList<View> trial = new ArrayList<>();
        // The trial button is found by its visible text, not by an id.
        welcome.getWindow().getDecorView().findViewsWithText(trial, welcome.getString(R.string.onboarding_start_trial),
                View.FIND_VIEWS_WITH_TEXT);
        trial.get(0).performClick();
        LoginActivity registration = MainScreen.nextStarted(LoginActivity.class);
        type(registration, R.id.editTextLogin, EMAIL);
        type(registration, R.id.editTextPassword, PASSWORD);
        registration.findViewById(R.id.login_button).performClick();
        // Only the finish is awaited, not the destroy, because the registration's result is still
        // read below.
        await("timed out", registration::isFinishing);
        // Forwarded past the welcome screen, the registration's result reaches the main screen.
        shadowOf(main.get()).receiveResult(welcomeIntent, shadowOf(registration).getResultCode(),
                shadowOf(registration).getResultIntent());
        // After that result, the main screen starts TrialLoginActivity, which finishes on its own.
        Intent trialLoginIntent = MainScreen.nextStartedIntent(TrialLoginActivity.class);
        Activity trialLogin = Robolectric.buildActivity(TrialLoginActivity.class, trialLoginIntent).setup().get();
        await("timed out", trialLogin::isFinishing);
        shadowOf(main.get()).receiveResult(trialLoginIntent, shadowOf(trialLogin).getResultCode(), null);
        // Pausing and resuming runs the main screen's resume handling again after the two results.
        main.pause().resume();

        // Waits until both subscription keys have been written, before account state is checked.
        await("timed out", () -> preferences.contains("SA_SUB_VALID") && preferences.contains("SA_TRIAL_END"));
        assertTrue(AppSettings.getInstance().isLoggedIn());
        assertFalse(AppSettings.getInstance().isPremium());
        // Neither premium nor a trial user, even though the signup came through the trial button.
        assertFalse(AppSettings.getInstance().isTrialUser());
        // The profile the main screen opens after the trial login shows a free account.
        UserProfileActivity profile = MainScreen.nextStarted(UserProfileActivity.class);
        assertEquals(profile.getString(R.string.premium_trial_section_title),
                ((TextView) profile.findViewById(R.id.premium_title)).getText().toString());
    }

    @Test
    public void afterLogoutALoginWithTheServerOutOfReachFailsAndTheLoginBringsTheHostsBack() throws Exception {
        register();
        // Saved locally first; the full sync then gives it a server id, proven by id_on_server
        // becoming set.
        new ApiAdapter<>(AppComponent.getInstance().getHostsDBAdapter())
                .postItem(new HostDBModel("Web", "10.0.0.5", null, false, new SshProperties(), null));
        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
        await("timed out", () -> AppComponent.getInstance().getHostsDBAdapter().getItemCount("id_on_server IS NOT NULL") == 1);

        // Logout needs only an activity, so a bare AppCompatActivity serves.
        LogoutHelper.logout(Robolectric.setupActivity(AppCompatActivity.class));
        assertFalse(AppSettings.getInstance().isLoggedIn());
        // Logout removes the synced host from the local database.
        await("timed out", () -> hostCount() == 0);

        // With the account server out of reach, the login answers with no body and shows an error.
        int closedPort;
        // Binding port 0 and closing the socket right away leaves a port number with nothing
        // listening on it, so the login's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        preferences.edit().putString(RetrofitHelper.PREF_BASE_URL, "http://127.0.0.1:" + closedPort + "/").commit();
        EditText unreached = (EditText) logIn(PASSWORD).get().findViewById(R.id.editTextPassword);
        await("timed out", () -> unreached.getError() != null);
        // The real server is put back before the next login.
        preferences.edit().putString(RetrofitHelper.PREF_BASE_URL, "http://127.0.0.1:" + server.port() + "/").commit();

        ActivityController<LoginActivity> screen = logIn("wrong password");
        Activity login = screen.get();
        EditText password = (EditText) login.findViewById(R.id.editTextPassword);
        await("timed out", () -> password.getError() != null);
        // A wrong password shows its own message on the password field and leaves the app logged
        // out.
        assertEquals(login.getString(R.string.error_wrong_login_password), password.getError().toString());
        assertFalse(AppSettings.getInstance().isLoggedIn());

        // The same screen is reused: correcting the field and clicking again retries.
        password.setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        awaitFinish(screen);
        // The host removed at logout comes back through the sync that follows the login.
        await("timed out", () -> hostCount() == 1);
        assertTrue(AppSettings.getInstance().isLoggedIn());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aHostSavedBeforeTheLoginStillConnectsWithItsOwnLoginAfterIt() throws Exception {
        try (TestSshServer ssh = new TestSshServer(folder.getRoot())) {
            // The identity uses the test SSH server's own username and password.
            IdentityDBModel identity = new IdentityDBModel(TestSshServer.USER, TestSshServer.PASSWORD, "", false);
            AppComponent.getInstance().getIdentityApiAdapter().postItem(identity);
            SshProperties properties = new SshProperties();
            properties.setIdentity(identity.convertToIdentity());
            properties.setPort(ssh.port());
            new ApiAdapter<>(AppComponent.getInstance().getHostsDBAdapter())
                    .postItem(new HostDBModel("Web", "127.0.0.1", null, false, properties, null));
            // Keys and passwords are not synced (the default): the host goes to the server without its identity.
            register();
            // Waits for the host to be synced and for sync to report that it has ended. A null
            // value, before any sync, does not pass.
            await("timed out", () -> AppComponent.getInstance().getHostsDBAdapter().getItemCount("id_on_server IS NOT NULL") == 1
                    && Boolean.FALSE.equals(AppSettings.getInstance().getSyncInProgress().getValue()));

            // Tapped in the hosts list, it logs in with its own username and password, asking only the host key.
            RecyclerView hosts = MainScreen.launch().get().findViewById(R.id.recycler_view);
            // Robolectric does not lay out views by itself; measuring and laying out the list
            // makes it create view holders for its rows.
            hosts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            hosts.layout(0, 0, 480, 3000);
            hosts.findViewHolderForAdapterPosition(1).itemView.performClick();
            // Tapping the host starts SshUserInfoActivity; the dialog on top is accepted through
            // its positive button, looked up by an id made from that string's hashCode.
            MainScreen.nextStarted(SshUserInfoActivity.class);
            ShadowDialog.getLatestDialog().findViewById("custom_positive_button".hashCode()).performClick();
            // Success means sshd holds an authenticated session, so the host's own identity was
            // used for the login.
            MainScreen.await("logged in", () -> !ssh.sshd.getActiveSessions().isEmpty()
                    && ssh.sshd.getActiveSessions().get(0).isAuthenticated());
            // Open sessions are closed before the server shuts down at the end of the try block.
            for (int id : SessionManager.getInstance().getActiveSessionIds()) {
                SessionManager.getInstance().closeSession(id, false);
            }
        }
    }

    @Test
    public void twoFactorSignInTurnedOnAsksForTheCode() throws Exception {
        register();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        View layout = profile.findViewById(R.id.user_2fa_layout_item);
        // Turning the switch on asks first for a phone number, then for the code the stub server
        // issues for the account.
        layout.findViewById(R.id.two_factor_switch).performClick();
        AlertDialog phone = send(awaitDialog(null), "+10000000000");
        send(awaitDialog(phone), server.twoFactorCode(EMAIL));
        TextView status = (TextView) layout.findViewById(R.id.two_factor_status);
        await("timed out", () -> status.getText().toString().equals(profile.getString(R.string.two_factor_on)));

        LogoutHelper.logout(profile);
        // Kept so the login's code dialog can be told apart from the last dialog shown before it.
        AlertDialog enabled = ShadowAlertDialog.getLatestAlertDialog();
        ActivityController<LoginActivity> login = logIn(PASSWORD);
        // Appending a digit makes the code wrong; the dialog stays open with "Invalid code." on
        // its field.
        AlertDialog codeDialog = send(awaitDialog(enabled), server.twoFactorCode(EMAIL) + "1");
        EditText code = (EditText) codeDialog.findViewById(R.id.editTextDialog);
        await("timed out", () -> code.getError() != null);
        assertEquals("Invalid code.", code.getError().toString());
        assertFalse(AppSettings.getInstance().isLoggedIn());
        // The corrected code is sent through the same dialog; the login screen then finishes.
        code.setText(server.twoFactorCode(EMAIL));
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitFinish(login);
        assertTrue(AppSettings.getInstance().isLoggedIn());
    }

    @Test
    public void theNewPasswordLogsIn() throws Exception {
        register();
        ActivityController<ChangePasswordActivity> change = Robolectric.buildActivity(ChangePasswordActivity.class).setup();
        type(change.get(), R.id.editTextCurrentPassword, PASSWORD);
        type(change.get(), R.id.editTextNewPassword, "another long passphrase");
        change.get().findViewById(R.id.buttonChangePassword).performClick();
        // The change screen finishes once the server has accepted the new password.
        awaitFinish(change);

        // The finished activity still serves as the context for logout.
        LogoutHelper.logout(change.get());
        awaitFinish(logIn("another long passphrase"));
        assertTrue(AppSettings.getInstance().isLoggedIn());
    }

    @Test
    public void theProfileChangesTheUsernameAndItsPremiumEntriesLeadToThePurchaseScreen() throws Exception {
        register();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // Runs the profile's posted work so its views are filled before the button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.buttonChangeUsername).performClick();
        AlertDialog dialog = awaitDialog(null);
        // The rename dialog starts out filled with the current username.
        assertEquals(EMAIL, ((EditText) dialog.findViewById(R.id.editTextDialog)).getText().toString());
        send(dialog, "john@example.org");
        await("timed out", () -> "john@example.org".equals(AppSettings.getInstance().getApiKey().getUsername()));

        // Waits for sync to settle so premium is not checked while account state may still change.
        await("timed out", () -> Boolean.FALSE.equals(AppSettings.getInstance().getSyncInProgress().getValue()));
        assertFalse(AppSettings.getInstance().isPremium());
        // Without premium, each of these three entries starts the main screen with action_open_pro
        // instead of doing its own work.
        for (int entry : new int[]{R.id.syncLinLay, R.id.importAWSLinLay, R.id.reloadButton}) {
            profile.findViewById(entry).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
            // only the intent from its own click.
            Intent next = shadowOf(profile).getNextStartedActivity();
            assertEquals("action_open_pro", next.getAction());
            assertEquals("com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity",
                    next.getComponent().getClassName());
        }
        assertFalse(AppSettings.getInstance().isPremium());
    }

    @Test
    public void theNavigationHeaderShowsTheAccount() throws Exception {
        register();
        NavigationView navigation = MainScreen.launch().get().findViewById(R.id.nav_view);

        // The account header is read at index 1.
        View header = navigation.getHeaderView(1);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(EMAIL, ((TextView) header.findViewById(R.id.title)).getText().toString());
        // Without premium there is no sync status, and the buy button is for trials only.
        assertFalse(AppSettings.getInstance().isPremium());
        // The subtitle holds the sync status, which is empty without premium.
        assertEquals("", ((TextView) header.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(View.GONE, header.findViewById(R.id.header_account_view).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.buy_subscription).getVisibility());
    }
}
