/*
 * Hosts every section screen of the app in one content frame inside a navigation drawer and routes
 * all navigation, incoming intents and sync results through one long-lived activity. Incoming
 * intents go through IntentHandler, which SessionManager runs; clicks in fragments reach the
 * activity through the DrawerPresenter callbacks; every screen switch goes through
 * FragmentNavigator, which keeps currentFragment and selectedFragment in step. fragmentsById maps
 * drawer menu ids to the fragment objects this activity owns, and it is rebuilt whenever the login
 * state changes. Sync and login replies arrive in onServiceCallback and fan out as local
 * broadcasts and event bus posts. onCreate must build DrawerPresenter and the navigation views
 * before wiring fragments, registering receivers and restoring the section last stored in
 * preferences.
 */
package com.server.auditor.ssh.client.navigation;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.OpenableColumns;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.completion.CompletionProvider;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.adapters.common.SyncPanelViewHolder;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingCallback;
import com.server.auditor.ssh.client.billing.BillingStateViewModel;
import com.server.auditor.ssh.client.billing.PurchaseFlow;
import com.server.auditor.ssh.client.billing.PurchaseScreenHelper;
import com.server.auditor.ssh.client.actions.ConnectionRepository;
import com.server.auditor.ssh.client.crypto.KeyStorageChecker;
import com.server.auditor.ssh.client.crypto.PasswordPromptController;
import com.server.auditor.ssh.client.crypto.SecretKeyStore;
import com.server.auditor.ssh.client.core.keys.KeyStoreListener;
import com.server.auditor.ssh.client.crypto.callbacks.PasswordPromptCallback;
import com.server.auditor.ssh.client.crypto.tasks.KeyStoreTask;
import com.server.auditor.ssh.client.database.DataLoadingHelper;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.DrawerIndicatorEvent;
import com.server.auditor.ssh.client.fragments.containers.QuickConnectListener;
import com.server.auditor.ssh.client.fragments.sshkeydelete.SshKeyDeleteDialog;
import com.server.auditor.ssh.client.fragments.editors.group.GroupEditorFragment;
import com.server.auditor.ssh.client.fragments.editors.local.LocalConnectionDetailsFragment;
import com.server.auditor.ssh.client.fragments.editors.local.LocalConnectionEditorFragment;
import com.server.auditor.ssh.client.fragments.editors.remote.RemoteConnectionDetailsFragment;
import com.server.auditor.ssh.client.fragments.editors.remote.RemoteConnectionEditorFragment;
import com.server.auditor.ssh.client.fragments.history.HistoryFragment;
import com.server.auditor.ssh.client.fragments.history.HostActionListener;
import com.server.auditor.ssh.client.fragments.history.UsedHostDetailsFragment;
import com.server.auditor.ssh.client.fragments.hostlist.BaseHostsFragment;
import com.server.auditor.ssh.client.fragments.hostlist.GroupActionHandler;
import com.server.auditor.ssh.client.fragments.hostlist.HostActionHandler;
import com.server.auditor.ssh.client.fragments.keychain.IdentitiesPresenter;
import com.server.auditor.ssh.client.fragments.identities.IdentityCreateFragment;
import com.server.auditor.ssh.client.fragments.identities.IdentityListFragment2;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostDetailsFragment;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostsFragment;
import com.server.auditor.ssh.client.fragments.knownhosts.KnownHostsPresenter;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;
import com.server.auditor.ssh.client.fragments.portforwarding.PFRulesFragment;
import com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingFragment;
import com.server.auditor.ssh.client.fragments.portforwarding.PortForwardingRuleActions;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment;
import com.server.auditor.ssh.client.fragments.snippetrun.ConnectionActions;
import com.server.auditor.ssh.client.fragments.snippetrun.TerminalsFragment;
import com.server.auditor.ssh.client.fragments.snippets.PortKnockingFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetEditFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetExecutorFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetSyncHandler;
import com.server.auditor.ssh.client.fragments.snippets.SnippetListFragment;
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorController;
import com.server.auditor.ssh.client.help.FeedbackFragment;
import com.server.auditor.ssh.client.keymanager.KeyFileParser;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.keymanager.cache.KeyCache;
import com.server.auditor.ssh.client.listeners.HostEventListener;
import com.server.auditor.ssh.client.listeners.NetworkStateListener;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.KnownHost;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.updater.TitleUpdater;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.onboarding.WelcomeActivity;
import com.server.auditor.ssh.client.pincode.PinCodeService;
import com.server.auditor.ssh.client.receivers.NetworkBroadcastReceiver;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.preferences.SettingsFragment;
import com.server.auditor.ssh.client.sftp.fragments.SftpFragment;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.completion.DictionaryCompletionSource;
import com.server.auditor.ssh.client.ssh.terminal.completion.HistoryCompletionSource;
import com.server.auditor.ssh.client.ssh.terminal.completion.SnippetCompletionSource;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SyncConstants;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.UnauthorizedApiResponseEvent;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.AppStateNotifier;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.ForegroundTracker;
import com.server.auditor.ssh.client.utils.HostUriParser;
import com.server.auditor.ssh.client.utils.KeyEventUtils;
import com.server.auditor.ssh.client.utils.ThemeManager;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.server.auditor.ssh.client.utils.analytics.AbExperiment;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.analytics.statistics.StatisticsScheduler;
import com.server.auditor.ssh.client.utils.data.GroupsPresenter;
import com.server.auditor.ssh.client.utils.data.UserDataHelper;
import com.server.auditor.ssh.client.utils.hosts.ConnectionHelper;
import com.server.auditor.ssh.client.utils.dialogs.BadRequestHandler;
import com.server.auditor.ssh.client.utils.dialogs.DialogHelper;
import com.server.auditor.ssh.client.utils.dialogs.RateAppHelper;
import com.server.auditor.ssh.client.utils.dialogs.StartupDialogs;
import com.server.auditor.ssh.client.utils.setup.ActivitySetup;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import debug.log.DebugLogger;

/**
 * One instance owns one object per section fragment and switches between them. A section therefore
 * keeps the same fragment object each time it is shown. The implemented interfaces let drawer
 * clicks, billing, quick connect, keyboard shortcuts and sync replies call straight into this
 * activity.
 */
public class SshNavigationDrawerActivity extends SshBaseFragmentActivity implements NavigationView.OnNavigationItemSelectedListener, BillingCallback,
        QuickConnectListener, KeyShortcutHandler.ShortcutTarget, SyncCallbackResultReceiver {

    /**
     * Both action strings go out through LocalBroadcastManager from
     * sendConnectionsRefreshBroadcast and sendSshKeysRefreshBroadcast. RefreshReceiver matches
     * them after registerRefreshReceiver, so the broadcasts stay inside this process.
     */
    private static final String REFRESH_CONNECTIONS = "com.example.client.SA_REFRESH_CONNECTIONS";
    private static final String REFRESH_SSH_KEYS = "com.example.client.SA_REFRESH_SSH_KEYS";

    /**
     * A plain holder for a message string. The constructor replaces the default empty string, so
     * passing null makes getMessage return null.
     */
    public static class MessageEvent {
        private String message = "";

        public MessageEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Inner class, so it reads and changes the activity's state directly. onCreate hands one to
     * SessionManager only on a fresh start, and onNewIntent hands one over for every new intent.
     * Several branches call setIntent(new Intent()) so that later readers of getIntent(), such as
     * handleQuickConnectIntent, showStartupDialogs and this handler itself, do not act on the same
     * request twice.
     */
    public class IntentHandler {
        private Intent intent;

        IntentHandler(Intent intent) {
            this.intent = intent;
        }

        /**
         * Matches the action against a fixed set of strings. A null intent or an action that
         * matches none of them does nothing.
         */
        public void handle() {
            if (intent != null) {
                // Stores Terminals as the section to restore and sets pendingRefresh, so the next
                // onResume pops the top back stack entry and shows that section. A terminal opens
                // directly only when exactly one connection is active. With two active connections
                // nothing is launched and the user lands on the Terminals list.
                if ("VIEW_CONNECTIONS".equals(intent.getAction())) {
                    resetLastOpenedFragmentKey();
                    savePendingArg();
                    if (SessionManager.getInstance().getActiveConnections().size() == 1) {
                        ActiveConnection activeConnection = (ActiveConnection) SessionManager.getInstance().getActiveConnections().get(0);
                        ConnectionLauncher.startTerminal(SshNavigationDrawerActivity.this, (int) activeConnection.getId());
                    }
                    // The intent is cleared only when some connection is active. With none, the
                    // action stays on the activity's intent.
                    if (!SessionManager.getInstance().getActiveConnections().isEmpty()) {
                        setIntent(new Intent());
                    }
                } else if ("VIEW_CHOSEN_CONNECTIONS".equals(intent.getAction())) {
                    try {
                        resetLastOpenedFragmentKey();
                        savePendingArg();
                        // Like the branch above, but it opens the connection named in the extra
                        // whenever at least one session is active. Any exception is logged and
                        // printed instead of breaking intent handling.
                        if (SessionManager.getInstance().getActiveConnections().size() > 0) {
                            // A missing extra yields -1, which is passed on to
                            // startTerminal as it is. The long id is narrowed to int.
                            long connId = intent.getLongExtra("active_connection_item", -1L);
                            ConnectionLauncher.startTerminal(SshNavigationDrawerActivity.this, (int) connId);
                        }
                        if (!SessionManager.getInstance().getActiveConnections().isEmpty()) {
                            setIntent(new Intent());
                        }
                    } catch (Exception exception) {
                        Crashlytics.logException(exception);
                        ThrowableExtension.printStackTrace(exception);
                    }
                } else if ("VIEW_PORT_FORWARDING".equals(intent.getAction())) {
                    // Only the stored section changes, here to PFRules. The switch happens at the
                    // next onResume through pendingRefresh, and the intent is cleared right away.
                    resetLastOpenedFragmentKey(Section.PFRules);
                    savePendingArg();
                    setIntent(new Intent());
                } else if ("VIEW_SFTP".equals(intent.getAction())) {
                    // Same as the port forwarding branch, but it stores the Sftp section.
                    // getCurrentSection creates that fragment on demand.
                    resetLastOpenedFragmentKey(Section.Sftp);
                    savePendingArg();
                    setIntent(new Intent());
                } else if ("action_connect_to_host".equals(intent.getAction())) {
                    // The intent is cleared before the host is looked up. An unknown id still
                    // resets the stored section, even though nothing is connected.
                    setIntent(new Intent());
                    resetLastOpenedFragmentKey();
                    savePendingArg();
                    // The host id defaults to 0 when the extra is missing, and the connect step is
                    // skipped when getApplicationModel returns null.
                    long hostId = intent.getLongExtra("host_item", 0);
                    Host host = hostsDBAdapter.getApplicationModel(hostId);
                    if (host != null) {
                        ConnectionLauncher.connect(SshNavigationDrawerActivity.this, host);
                    }
                } else if ("action_connect_to_current".equals(intent.getAction())) {
                    // The connection id defaults to 0, is narrowed to int and is passed to
                    // startTerminal unchecked. This branch does not clear the intent.
                    resetLastOpenedFragmentKey();
                    savePendingArg();

                    long connId = intent.getLongExtra("active_connection_item", 0);
                    ConnectionLauncher.startTerminal(SshNavigationDrawerActivity.this, (int) connId);
                } else if ("action_open_pro".equals(intent.getAction())) {
                    // Starts the purchase screen. The stored section is reset to Terminals, but
                    // pendingRefresh is not set, so the section only changes when the stored value
                    // is next read.
                    resetLastOpenedFragmentKey();
                    PurchaseFlow.startPurchase((AppCompatActivity) SshNavigationDrawerActivity.this);
                } else if ("VIEW_LOGIN_FRAGMENT".equals(intent.getAction())) {
                    // Shows the Settings section. The nav header counter is bumped, starting at 0
                    // when unset and otherwise adding 1, so observers of navHeaderViewModel see a
                    // new value even when the same screen is chosen again.
                    selectedFragment = settingsFragment;
                    if (fragmentNavigator != null) {
                        fragmentNavigator.selectNavigationItem(selectedFragment);
                        MutableLiveData<Integer> selectedItem = navHeaderViewModel.getSelectedItem();
                        if (selectedItem.getValue() == null) {
                            selectedItem.postValue(0);
                        } else {
                            selectedItem.postValue(selectedItem.getValue() + 1);
                        }
                    }
                } else if ("android.intent.action.QUICK_CONNECT".equals(intent.getAction())) {
                    // Replaces the content with a quick connect screen that is not put on the back
                    // stack. A successful connection finishes the whole activity, unlike the
                    // drawer's quick connect, which only pops itself.
                    QuickConnectFragment quickConnectFragment = new QuickConnectFragment();
                    quickConnectFragment.setConnectionListener(new QuickConnectFragment.ConnectionListener() {
                        @Override
                        public void onConnected(Connection connection) {
                            finish();
                        }

                        @Override
                        public void onConnectionStarted(int connectionId, Connection connection) {
                        }
                    });
                    fragmentNavigator.replaceFragment(quickConnectFragment, findFragmentId(quickConnectFragment), false);
                } else if ("android.intent.action.CONNECT_HOST".equals(intent.getAction())) {
                    // A missing extra gives -1, which skips the lookup. The intent is cleared only
                    // when the host exists, and openConnectionInTerminal then also switches the
                    // drawer to Terminals.
                    long hostId = intent.getLongExtra("shortcut_connection_id", -1L);
                    if (hostId != -1) {
                        Host host = hostsDBAdapter.getApplicationModel(hostId);
                        if (host != null) {
                            openConnectionInTerminal(host);
                            setIntent(new Intent());
                        }
                    }
                } else if (isViewIntent(intent)) {
                    // handleIncomingData reads getIntent() rather than this handler's intent, so
                    // it acts on whatever intent the activity holds when it runs. The intent is
                    // cleared only after the import or connect has been tried.
                    handleIncomingData();
                    setIntent(new Intent());
                }
            }
        }

        @Override
        public String toString() {
            // Reports the action name only. Unlike handle, it does not check the intent for null.
            return intent.getAction();
        }
    }

    /**
     * Constant names are stored as text under the preference key LastOpenedFragment. Renaming a
     * constant makes an already stored value fail Section.valueOf, and getCurrentSection then
     * falls back to Hosts.
     */
    private enum Section {
        Terminals,
        Hosts,
        PFRules,
        Sftp,
        History,
    }

    /**
     * Handles hotkeys through handleKeyEvent, with this activity as the ShortcutTarget that
     * carries out the shortcuts.
     */
    private KeyShortcutHandler keyEventHandler = new KeyShortcutHandler();

    private FeedbackFragment feedbackFragment = new FeedbackFragment();

    /**
     * Created lazily by ensureSnippetsFragment, and only for premium logged-in users through
     * updateNavigationForLogin.
     */
    private SnippetListFragment snippetsFragment;

    /**
     * Created lazily by ensureSftpFragment. Code that reads it checks it for null because it may
     * never be created.
     */
    private SftpFragment sftpFragment;
    private TerminalsFragment terminalsFragment = new TerminalsFragment();
    private BaseHostsFragment hostsFragment = new BaseHostsFragment();

    private PFRulesFragment pfRulesFragment = new PFRulesFragment();
    private HistoryFragment historyFragment = new HistoryFragment();
    private IdentityListFragment2 keychainsFragment = new IdentityListFragment2();
    /**
     * Replaced with a new instance on each known host click, just before openKnownHostDetails
     * shows it.
     */
    private KnownHostDetailsFragment knownHostDetailsFragment;
    private KnownHostsFragment knownHostsFragment = new KnownHostsFragment();

    private SnippetExecutorFragment snippetsListFragment = new SnippetExecutorFragment();
    private SettingsFragment settingsFragment = new SettingsFragment();

    /**
     * The section last chosen through selectNavigationItem or read in getCurrentSection. onDestroy
     * saves it. It stays null until the first section is restored, and then onDestroy skips the
     * save.
     */
    private Section lastSection;

    private RefreshReceiver refreshReceiver = new RefreshReceiver();
    /**
     * контроллер список ssh ключей
     */
    private IdentitiesPresenter identitiesPresenter;
    private PortForwardingRuleActions ruleActions;

    private DrawerLayout drawerLayout;
    /**
     * navigationView is the main drawer menu that holds the badges, check marks and section items.
     * bottomNavigationView is a second menu whose visibility depends on login and the A/B group.
     * Clicks on both go to onNavigationItemSelected.
     */
    private NavigationView navigationView, bottomNavigationView;

    /**
     * Kept between the relogin request and a possible two-factor retry, which adds the token to
     * this same model and sends it again.
     */
    private UserLoginModel loginModel;
    /**
     * Guards the 401 handling so a burst of unauthorized replies starts only one relogin. onExit
     * and onCancel of the password prompt clear it, and so does a relogin success once both keys
     * are stored.
     */
    private boolean reloginInProgress;
    /**
     * Set by IntentHandler branches and consumed once in onResume, which pops the top entry and
     * reapplies the stored section.
     */
    private boolean pendingRefresh = false;
    /**
     * selectedFragment is what the user picked in the drawer, and currentFragment is what the
     * content frame shows. A drawer click only sets selectedFragment. onDrawerClosed and
     * commitSelectedFragment switch the screen only when the two differ. replaceFragment and
     * onBackStackChanged set both to the same fragment.
     */
    private Fragment selectedFragment, currentFragment;
    private SyncServiceHelper syncServiceHelper;
    private SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
    /**
     * Keys are drawer menu item ids. SparseArray keeps keys in ascending order, so getTabName
     * positions follow id order, not the order of the menu.
     */
    private SparseArray<SelectionActionListener> fragmentsById = new SparseArray<>();
    private GroupsPresenter groupsPresenter;
    private UserDataHelper userDataHelper;
    private BadRequestHandler badRequestHandler;
    private TwoFactorController twoFactorController;
    private DrawerPresenter callbacks;
    private Toolbar toolbar;
    private ActionBarDrawerToggle drawerToggle;
    private IdentityDBAdapter identityDBAdapter;
    private SnippetDBAdapter snippetDBAdapter;
    private PortKnockingDBAdapter portKnockingDBAdapter;

    private TitleUpdater updater;
    private PFRulesDBAdapter pfRulesDBAdapter;
    private HostsDBAdapter hostsDBAdapter;
    private FragmentNavigator fragmentNavigator = new FragmentNavigator();
    private NetworkBroadcastReceiver networkReceiver = new NetworkBroadcastReceiver();
    private PurchaseFlow billingManager;

    /**
     * Set when popping the quick connect screen throws because state was already saved. onStart
     * retries the pop.
     */
    private boolean pendingBackStackPop;
    /**
     * The second password from the prompt. It is kept until a relogin succeeds, and then both
     * stored keys are derived from it.
     */
    private String pendingLoginPassword = "";
    private PermissionsViewModel permissionsViewModel;
    private NavHeaderViewModel navHeaderViewModel;

    private PasswordPromptController loginManager;

    @Override
    public void onInitialized() {
        // Publishes the purchase flow once billing is ready. Before this call onActivityResult
        // finds no flow and drops billing results.
        navHeaderViewModel.getPurchaseFlow().setValue(billingManager);
    }

    @Override
    public void onPurchaseCompleted() {
        // LiveData.setValue must run on the main thread. Observers of BillingStateViewModel then
        // react to the finished purchase.
        ViewModelProviders.of(this).get(BillingStateViewModel.class).getPurchaseState()
                .setValue(true);
    }

    @Nullable
    public View findViewById2(int resId) {
        return findViewById(resId);
    }

    /**
     * Added as a back stack listener by addBackStackListener. It keeps the drawer and the toolbar
     * icon in step with the depth of the back stack: a hamburger and an unlocked drawer at the
     * root, an arrow and a drawer locked closed when anything is pushed.
     */
    class DrawerAnimator implements FragmentManager.OnBackStackChangedListener {

        private DrawerAnimator() {
        }

        private void updateDrawerLockMode() {
            // Only the start-side drawer is locked, so the user cannot swipe it open over a pushed
            // detail screen.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            }
        }

        /**
         * Drives the toggle's slide offset by hand over 500 ms with deceleration. It goes from 1
         * to 0 (back to the hamburger) when the stack is empty and from 0 to 1 (to the arrow)
         * otherwise, so pushing a second entry replays the 0 to 1 animation.
         */
        private void animateDrawerToggle() {
            ValueAnimator fadeAnimator;
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                fadeAnimator = ValueAnimator.ofFloat(1, 0);
            } else {
                fadeAnimator = ValueAnimator.ofFloat(0, 1);
            }
            fadeAnimator.addUpdateListener(this::applySlideOffset);
            fadeAnimator.setInterpolator(new DecelerateInterpolator());
            fadeAnimator.setDuration(500);
            fadeAnimator.start();
        }

        final void applySlideOffset(ValueAnimator valueAnimator) {
            float slideOffset = (Float) valueAnimator.getAnimatedValue();
            // onDrawerSlide with an offset between 0 and 1 morphs the toggle icon without moving
            // the drawer itself.
            drawerToggle.onDrawerSlide(drawerLayout, slideOffset);
        }

        @Override
        public void onBackStackChanged() {
            // After any push or pop, the content frame's fragment becomes both current and
            // selected. This keeps onDrawerClosed from seeing a stale mismatch and switching
            // screens on its own. The toolbar title is also updated from the new fragment.
            hideKeyboard();
            updateDrawerLockMode();
            animateDrawerToggle();
            Fragment openedFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            currentFragment = openedFragment;
            selectedFragment = currentFragment;
            notifyFragmentAttached(openedFragment);
        }
    }

    /**
     * Every switch of the content frame goes through this class. Detail screens are pushed on the
     * back stack, while the top-level sections replace the content without one.
     */
    private class FragmentNavigator {
        /**
         * A null identity opens an empty form for a new identity. Otherwise the form edits the
         * given one.
         */
        private void openIdentityDetails(long selectedId, Identity selectedItem) {
            IdentityCreateFragment newFragment = new IdentityCreateFragment();
            if (selectedItem != null) {
                newFragment.setEditedIdentity(selectedId, selectedItem);
            }
            replaceFragment(newFragment, findFragmentId(newFragment), true);
        }

        /**
         * Removes the given fragment in one transaction and then immediately pops the top back
         * stack entry. A null argument does nothing.
         */
        private void showFragment(Fragment topFragment) {
            if (topFragment != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(topFragment);
                ft.commit();
                getSupportFragmentManager().popBackStackImmediate(null, 0);
            }
        }

        private void replaceFragment(Fragment nextFragment, int menuResId, boolean addToBackStack) {
            // Both fragment fields are set before the commit, so code that runs before the
            // transaction is applied already sees the new screen.
            currentFragment = nextFragment;
            selectedFragment = currentFragment;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // A menu id of 0, which findFragmentId returns for fragments not in fragmentsById,
            // matches no item, so nothing gets checked.
            MenuItem menuItem = navigationView.getMenu().findItem(menuResId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
            // The same fade pair is given for enter, exit, pop enter and pop exit, so going back
            // fades too.
            ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            if (addToBackStack) {
                ft.replace(R.id.content_frame, nextFragment).addToBackStack(null);
            } else {
                ft.replace(R.id.content_frame, nextFragment);
            }
            ft.commit();
        }

        private void openQuickConnect(View animHost) {
            // One-time analytics. When the flag is set and the install time is known, it sends the
            // time from install to now and clears the flag. For example, an install time of 1000
            // and a current time of 61000 send 60000 ms. With an unknown install time the flag
            // stays set for the next try.
            if (preferences.getBoolean("should_send_fist_terminal_connection_event", false)) {
                Long timeCreate = NetworkUtils.getInstallTime(SshNavigationDrawerActivity.this);
                if (timeCreate != null) {
                    long currentMills = System.currentTimeMillis();
                    long timeBeforeOpened = currentMills - timeCreate;
                    Analytics.getInstance().sendBucketedTiming("Terminals", "Time Before Opened QuickConnect", timeBeforeOpened);
                    preferences.edit().putBoolean("should_send_fist_terminal_connection_event", false).apply();
                }

            }
            // Does nothing when quick connect is already showing, so repeated taps do not stack
            // copies.
            if (!(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof QuickConnectFragment)) {
                QuickConnectFragment quickConnectFragment = new QuickConnectFragment();
                quickConnectFragment.setConnectionListener(new QuickConnectFragment.ConnectionListener() {
                    @Override
                    public void onConnected(Connection connection) {
                        // After a connection the quick connect screen pops itself, but only if it
                        // is still on top. The pop throws IllegalStateException once the activity
                        // has saved its state, and then onStart is asked to pop it instead.
                        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof QuickConnectFragment) {
                            try {
                                getSupportFragmentManager().popBackStack();
                            } catch (IllegalStateException e) {
                                pendingBackStackPop = true;
                            }
                        }
                    }

                    @Override
                    public void onConnectionStarted(int connectionId, Connection connection) {
                    }
                });
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // The shared element named quick_connect_open animates the tapped view into the
                // new screen. onQuickConnect passes null before API 21, and no shared element is
                // added then.
                if (animHost != null) {
                    fragmentTransaction.addSharedElement(animHost, "quick_connect_open");
                }
                fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        .replace(R.id.content_frame, quickConnectFragment).addToBackStack(null).commit();
            }
        }

        private void openGroupDetails(GroupDBModel group) {
            GroupEditorFragment newFragment = GroupEditorFragment.newInstance(group.getIdInDatabase());
            replaceFragment(newFragment, findFragmentId(newFragment), true);
        }

        private void openPortKnockingDetails(PortKnockingDBModel row) {
            PortKnockingFragment newFragment = PortKnockingFragment.newInstance(row);
            replaceFragment(newFragment, findFragmentId(newFragment), true);
        }

        private void openRuleDetails(RuleDBModel row) {
            PortForwardingFragment newFragment = PortForwardingFragment.newInstance(row);
            replaceFragment(newFragment, findFragmentId(newFragment), true);
        }

        private void openSnippetDetails(SnippetDBModel row) {
            SnippetEditFragment newFragment = SnippetEditFragment.newInstance(row);
            replaceFragment(newFragment, findFragmentId(newFragment), true);
        }

        private void openUsedHost(UsedHost host, ResultReceiver snippetResult) {
            Fragment newFragment = UsedHostDetailsFragment.newInstance(host, snippetResult);
            replaceFragment(newFragment, findFragmentId(newFragment), true);
        }

        /**
         * Opens the editor for local or remote connections. Other host types fall through to
         * default and nothing opens.
         */
        private void openConnection(Connection connection) {
            switch (connection.getHostType()) {
                case local: {
                    LocalConnectionEditorFragment newFragment = (LocalConnectionEditorFragment) LocalConnectionEditorFragment.newInstance(connection);
                    replaceFragment(newFragment, findFragmentId(newFragment), true);
                    break;
                }
                case remote: {
                    Fragment newFragment = RemoteConnectionEditorFragment.newInstance(connection);
                    replaceFragment(newFragment, findFragmentId(newFragment), true);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Opens the read-only details screen, not the editor. addToBackStack is false only when
         * the details replace the used host screen after it reports a result.
         */
        private void openConnectionWithBackStack(Connection connection, boolean addToBackStack) {
            switch (connection.getHostType()) {
                case local: {
                    Fragment newFragment = LocalConnectionDetailsFragment.newInstance(connection);
                    replaceFragment(newFragment, findFragmentId(newFragment), addToBackStack);
                    break;
                }
                case remote: {
                    Fragment newFragment = RemoteConnectionDetailsFragment.newInstance(connection);
                    replaceFragment(newFragment, findFragmentId(newFragment), addToBackStack);
                    break;
                }
                default:
                    break;
            }
        }

        private void addBackStackListener() {
            getSupportFragmentManager().addOnBackStackChangedListener(new DrawerAnimator());
        }

        /**
         * The top back stack entry is popped first so the section replaces the base content. The
         * fragment's title resource id is compared with each known section to check its drawer
         * item and set lastSection. Hosts and PF rules also get a refresh through the
         * DrawerPresenter callbacks, so callbacks must already exist. Keychain, settings, known
         * hosts, feedback and snippets match no case and leave lastSection unchanged. The fragment
         * must implement SelectionActionListener, or the cast fails.
         */
        private void selectNavigationItem(Fragment fragment) {
            getSupportFragmentManager().popBackStackImmediate();
            int id = ((SelectionActionListener) fragment).getTitleResId();
            if (id == terminalsFragment.getTitleResId()) {
                navigationView.setCheckedItem(R.id.terminals_nav_item);
                lastSection = Section.Terminals;
            } else if (id == hostsFragment.getTitleResId()) {
                navigationView.setCheckedItem(R.id.hosts_nav_item);
                lastSection = Section.Hosts;
                callbacks.resultCallback.onResult(null);
            } else if (id == pfRulesFragment.getTitleResId()) {
                navigationView.setCheckedItem(R.id.pf_rules_nav_item);
                lastSection = Section.PFRules;
                callbacks.ruleActionCallback.onRulesUpdated();
            } else if (id == historyFragment.getTitleResId()) {
                navigationView.setCheckedItem(R.id.histories_nav_item);
                lastSection = Section.History;
            } else if (sftpFragment != null && id == sftpFragment.getTitleResId()) {
                navigationView.setCheckedItem(R.id.sftp_nav_item);
                ensureSftpFragment();
                lastSection = Section.Sftp;
            }
            replaceFragment(fragment, findFragmentId(fragment), false);
        }

        private void openKnownHostDetails() {
            // Shows the fragment stored in knownHostDetailsFragment by the click callback just
            // before. It is pushed so back returns to the list.
            replaceFragment(knownHostDetailsFragment, findFragmentId(knownHostDetailsFragment), true);
        }

        public Fragment getCurrentSection() {
            try {
                // Reads the stored section name, which defaults to Hosts. A name that no longer
                // matches a constant throws IllegalArgumentException and also falls back to Hosts.
                lastSection = Section.valueOf(preferences.getString("LastOpenedFragment", Section.Hosts.name()));
            } catch (IllegalArgumentException e) {
                lastSection = Section.Hosts;
            }
            Fragment fragment;
            switch (lastSection) {
                case Terminals:
                    fragment = terminalsFragment;
                    break;
                case Hosts:
                    fragment = hostsFragment;
                    break;
                case PFRules:
                    fragment = pfRulesFragment;
                    break;
                case History:
                    fragment = historyFragment;
                    break;
                case Sftp:
                    // Choosing Sftp here creates and registers the SFTP fragment and shows its
                    // menu item, whatever the login state.
                    fragment = ensureSftpFragment();
                    break;
                default:
                    fragment = hostsFragment;
            }
            return fragment;
        }

    }

    /**
     * Built once in onCreate. The constructor creates every callback before the activity reads
     * these fields to wire fragments, presenters and the network receiver. Each callback turns a
     * list event into navigation or a refresh.
     */
    class DrawerPresenter {
        private HostEventListener hostListener;
        private HostActionHandler.ResultCallback resultCallback;
        private HostActionListener.Callback historyCallback;
        private PortForwardingRuleActions.RuleActionCallback ruleActionCallback;
        private NetworkStateListener networkListener;
        private KnownHostsPresenter.Callback knownHostsCallback;

        private DrawerPresenter() {
            initHostListener();
            initResultCallback();
            initRuleActionCallback();
            // Only assigns knownHostsCallback. onCreate runs the first refresh later through
            // onRefresh.
            refreshKnownHostsList();
            initSelectionListener();
            initProfileListener();
        }

        private void refreshKnownHostsList() {
            knownHostsCallback = new KnownHostsPresenter.Callback() {
                @Override
                public void onRefresh() {
                    knownHostsFragment.refresh();
                }

                @Override
                public void onKnownHostClicked(KnownHost knownHost) {
                    knownHostDetailsFragment = KnownHostDetailsFragment.newInstance(knownHost);
                    fragmentNavigator.openKnownHostDetails();
                    String resName = getString(knownHostsFragment.getTitleResId());
                    Analytics.getInstance().sendLabeledTiming(resName, "Item Action", "Details Opened", 0L);
                }

                @Override
                public void onConnectionClicked(Connection connection) {
                    // The list is refreshed before the connection details are pushed over it.
                    knownHostsFragment.refresh();
                    fragmentNavigator.openConnectionWithBackStack(connection, true);
                }
            };
        }

        private void initSelectionListener() {
            // History events and host list results both go to onHostsChanged, so the hosts and
            // known hosts lists reload together.
            historyCallback = details -> onHostsChanged(details);
        }

        private void initHostListener() {
            hostListener = new HostEventListener() {
                @Override
                public void onConnectionEdit(Connection connection) {
                    fragmentNavigator.openConnection(connection);
                }

                @Override
                public void onUsedHostClicked(UsedHost usedHost) {
                    // The Handler binds to the looper of the thread that runs this click, the main
                    // thread. When the used host screen sends any result, its entry is replaced by
                    // the connection details without a new back stack entry.
                    ResultReceiver usedHostResultReceiver = new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            fragmentNavigator.openConnectionWithBackStack(usedHost, false);
                        }
                    };
                    fragmentNavigator.openUsedHost(usedHost, usedHostResultReceiver);
                }

                @Override
                public void onConnectionOpen(Connection connection) {
                    fragmentNavigator.openConnectionWithBackStack(connection, true);
                }
            };
        }

        private void initResultCallback() {
            resultCallback = details -> onHostsChanged(details);
        }

        private void initRuleActionCallback() {
            ruleActionCallback = new PortForwardingRuleActions.RuleActionCallback() {
                @Override
                public void onRulesUpdated() {
                    updateNavBadges();
                    pfRulesFragment.refreshRules();
                }

                @Override
                public void showMessage(String message) {
                    Toast.makeText(SshNavigationDrawerActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            };
        }

        private void initProfileListener() {
            networkListener = new NetworkStateListener() {
                @Override
                public void onNetworkAvailable() {
                    // Premium users get a profile request and a full sync when the network comes
                    // back. Logged-in free users get only the profile request. Logged-out users
                    // get nothing.
                    if (AppSettings.getInstance().isPremium()) {
                        AppComponent.getInstance().getSyncServiceHelper().getUserProfile();
                        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
                    } else if (AppSettings.getInstance().isLoggedIn()) {
                        AppComponent.getInstance().getSyncServiceHelper().getUserProfile();
                    }
                }

                @Override
                public void onNetworkLost() {
                    // The sessions notice a lost connection themselves (keep-alive, timeouts).
                }
            };
        }

        /**
         * The id passed in goes to the hosts list as is. Several refresh paths pass null.
         */
        final void onHostsChanged(Long details) {
            hostsFragment.reload(details);
            knownHostsCallback.onRefresh();
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Two separate ifs, not if and else, though one action can match only one of them.
            // While the activity is started, the posted ConnectionsChangedEvent also reaches
            // updateCurrentConnections, which repeats the hosts and rules refresh.
            if (REFRESH_CONNECTIONS.equals(action)) {
                EventBus.getInstance().post(new ConnectionsChangedEvent());
                callbacks.resultCallback.onResult(null);
                callbacks.ruleActionCallback.onRulesUpdated();
            }
            if (REFRESH_SSH_KEYS.equals(action)) {
                EventBus.getInstance().post(new IdentityListFragment2.IdentityUpdateEvent());
            }
        }
    }


    /**
     * Sync the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer state restored by the framework.
        drawerToggle.syncState();
        // Replaces the click listener that ActionBarDrawerToggle put on the toolbar. A pushed
        // screen is popped first, and the drawer opens or closes only at the root of the back
        // stack.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getSupportFragmentManager().getBackStackEntryCount() != 0)
                    getSupportFragmentManager().popBackStack();
                else {
                    if (drawerLayout != null) {
                        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            drawerLayout.openDrawer(GravityCompat.START);
                        } else {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }

                    }
                }
            }
        });
    }

    /**
     * Receives the sync panel's refresh clicks. Through refreshAfterSync this ends in
     * getCurrentTitle, which opens the user profile screen.
     */
    final void onRefreshClick(View view) {
        refreshAfterSync();
    }

    private boolean isViewIntent(Intent intent) {
        return "android.intent.action.VIEW".equals(intent.getAction());
    }


    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first. When the hosts list is visible, back only
        // leaves the activity if canGoBack allows it. SFTP asks canNavigateBack in the same way. A
        // port forwarding editor lets back through only when isHostMissing is true. In each of
        // these cases a false answer swallows the press here.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (hostsFragment != null && hostsFragment.isVisible()) {
                if (hostsFragment.canGoBack())
                    super.onBackPressed();
            } else if (sftpFragment != null && currentFragment == sftpFragment) {
                if (sftpFragment.canNavigateBack())
                    super.onBackPressed();
            } else if (currentFragment instanceof PortForwardingFragment) {
                if (((PortForwardingFragment) currentFragment).isHostMissing()) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    private void openRuleDetails(RuleDBModel rule) {
        fragmentNavigator.openRuleDetails(rule);
    }

    public void openIdentityDetails(long id, Identity identity) {
        fragmentNavigator.openIdentityDetails(id, identity);
    }

    public void openHost(Host host) {
        fragmentNavigator.openConnectionWithBackStack(host, true);
    }

    /**
     * Called when launch Activity first time or resurrect after kill
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below. The toolbar must exist before setupNavigationViews builds the
        // drawer toggle. DrawerPresenter must exist before the presenters, network receiver and
        // section restore use its callbacks. updater is created last, so titles are not applied
        // until then.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main);
        navHeaderViewModel = ViewModelProviders.of(this).get(NavHeaderViewModel.class);
        permissionsViewModel = ViewModelProviders.of(this).get(PermissionsViewModel.class);
        // LiveData calls its observers only once the activity is at least started and a value is
        // set. updateNavigationForLogin, which fills fragmentsById, therefore runs after onCreate
        // and not during it.
        AppSettings.getInstance().getLoggedInState().observe(this, value -> onLoginStateChanged((Boolean) value));
        // Runs before any sync reply can arrive, so a flag left over from an earlier run does not
        // show sync as running.
        resetSyncFlag();
        billingManager = new PurchaseFlow(this);
        billingManager.setListener(this);
        ActivitySetup.apply(this);
        AppComponent appComponent = AppComponent.getInstance();
        setupToolbar();
        Analytics analytics = Analytics.getInstance();
        AppSettings.getInstance().setAnalytics(analytics);
        // The A/B group is assigned before showWelcomeIfNeeded and updateBottomNavVisibility read
        // it.
        AbExperiment.assignAbGroup(preferences);
        new DataLoadingHelper(this).mergeOldData();
        // Applies any queued fragment transactions before the navigation views and callbacks are
        // set up.
        getSupportFragmentManager().executePendingTransactions();
        callbacks = new DrawerPresenter();
        this.reloginInProgress = false;
        setupNavigationViews();
        setupSyncPanel();

        badRequestHandler = new BadRequestHandler(this);
        this.twoFactorController = new TwoFactorController(this);
        loginManager = AppComponent.getInstance().getPasswordPromptController(this);
        hostsDBAdapter = appComponent.getHostsDBAdapter();
        pfRulesDBAdapter = appComponent.getPFRulesDBAdapter();
        snippetDBAdapter = appComponent.getSnippetDBAdapter();
        portKnockingDBAdapter = appComponent.getPortKnockingDBAdapter();
        identityDBAdapter = appComponent.getIdentityDBAdapter();
        syncServiceHelper = AppComponent.getInstance().getSyncServiceHelper();
        // Sync replies come back through onServiceCallback. This listener is removed again in
        // onDestroy.
        syncServiceHelper.addListener(this);
        // Launches the welcome screen with request code 4, which onActivityResult handles together
        // with code 3.
        showWelcomeIfNeeded();

        userDataHelper = appComponent.getUserDataHelper(syncServiceHelper);
        groupsPresenter = new GroupsPresenter(this, callbacks.resultCallback, syncServiceHelper);
        ConnectionActions connectionActions = new ConnectionActions(this, callbacks.hostListener);
        HostActionListener hostActionListener = new HostActionListener(this, callbacks.hostListener, callbacks.historyCallback);
        KnownHostsPresenter knownHostsPresenter = new KnownHostsPresenter(callbacks.knownHostsCallback);

        // A selected host opens its details on the back stack through openHost.
        HostActionHandler actionHandler = new HostActionHandler(this, callbacks.resultCallback, new ConnectionHelper(),
                new ConnectionRepository(), hostsDBAdapter, hostsFragment) {
            @Override
            public void onHostSelected(long id, Host host) {
                openHost(host);
            }
        };
        // A loaded rule opens its port forwarding editor through openRuleDetails.
        ruleActions = new PortForwardingRuleActions(this, callbacks.ruleActionCallback, pfRulesDBAdapter) {
            @Override
            public void onRuleLoaded(long id, RuleDBModel rule) {
                openRuleDetails(rule);
            }
        };
        identitiesPresenter = new IdentitiesPresenter(appComponent.getSshKeyDBAdapter(), identityDBAdapter) {
            @Override
            public void onIdentityClicked(long id, Identity identity) {
                openIdentityDetails(id, identity);
            }
        };
        GroupActionHandler groupHandler = new GroupActionHandler() {
            @Override
            public void onGroupSelected(GroupDBModel newGroup) {
                // A null group is ignored, so no editor opens.
                if (newGroup != null) {
                    fragmentNavigator.openGroupDetails(newGroup);
                }
            }

            @Override
            public void onGroupsSelected(List<GroupDBModel> selected, Long currentId) {
                groupsPresenter.moveGroups(selected, currentId);
            }
        };

        // Must come after setupNavigationViews because setDrawerLocked uses drawerLayout.
        setupFloatingMenu();

        terminalsFragment.setActionListener(connectionActions);
        terminalsFragment.setQuickConnectListener(this);
        hostsFragment.setHostActionHandler(actionHandler);
        hostsFragment.setGroupActionHandler(groupHandler);
        pfRulesFragment.setActionHandler(ruleActions);
        SshKeyDeleteDialog sshKeyDeleteDialog = new SshKeyDeleteDialog(new AlertDialog.Builder(this));
        // The listener is a static method reference, so the dialog does not need to hold this
        // activity to post the refresh.
        sshKeyDeleteDialog.setListener(SshNavigationDrawerActivity::postSshKeysRefreshEvent);
        keychainsFragment.setKeyCallback(identitiesPresenter);
        keychainsFragment.setSelectionHelper(sshKeyDeleteDialog);
        historyFragment.setHostListener(hostActionListener);
        knownHostsFragment.setPresenter(knownHostsPresenter);
        // Fills the known hosts list once at startup.
        callbacks.knownHostsCallback.onRefresh();
        // Incoming intents are handled here only on a fresh start. A recreated activity skips
        // them, and later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            SessionManager.getInstance().handleIntent(new IntentHandler(getIntent()));
        }

        // Both receivers are registered in onCreate and unregistered in onDestroy, so they keep
        // receiving while the activity is stopped.
        registerRefreshReceiver();
        registerNetworkReceiver();
        // A second observer on the same login state, used only for the trial promo.
        AppSettings.getInstance().getLoggedInState().observe(this, value -> onTrialStateChanged((Boolean) value));
        fragmentNavigator.addBackStackListener();

        // Shows the section stored in preferences. The back stack listener above is already in
        // place, so the pop inside selectNavigationItem is tracked.
        restoreLastFragment();
        PurchaseScreenHelper purchaseScreenHelper = new PurchaseScreenHelper(this);
        RateAppHelper rateAppHelper = new RateAppHelper(this);
        // At most one startup prompt appears. The rate dialog is checked only when no purchase
        // screen was shown, and the other startup dialogs only when neither showed.
        if (!purchaseScreenHelper.showPurchaseScreenIfDue() && !rateAppHelper.showRateDialogIfNeeded()) {
            showStartupDialogs();
        }
        updater = new TitleUpdater(getSupportActionBar());

        // Clearing the key cache, setting up completion sources and scheduling statistics run on a
        // worker thread, off the main thread.
        new Thread(this::initAppServices).start();
        ForegroundTracker.onActivityCreated();
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered here, matching their registration in onCreate.
        unregisterRefreshReceiver();
        unregisterNetworkReceiver();
        // Saves the current section so getCurrentSection can restore it at the next start.
        // toString of an enum without overrides equals its name.
        if (lastSection != null) {
            preferences.edit().putString("LastOpenedFragment", lastSection.toString()).apply();
        }
        // Tells PinCodeService that the app goes to the background.
        Intent intent = new Intent(this, PinCodeService.class);
        intent.setAction("back_service_action_goes_to_background");
        startService(intent);
        billingManager.loadOwnedPurchases();
        syncServiceHelper.removeListener(this);
        KeyCache.clear();
        // Passes isChangingConfigurations, so a rotation is reported differently from a real exit.
        ForegroundTracker.onActivityDestroyed(isChangingConfigurations());
        super.onDestroy();
    }

    /**
     * The body is empty and the superclass is not called, so no view or fragment state is written
     * to the bundle by this method.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    private boolean handleKeyEvent(KeyEvent event) {
        return keyEventHandler.handleKeyEvent(SshNavigationDrawerActivity.this, event);
    }

    @Override
    protected boolean onHotkeyEvent(KeyEvent event) {
        // Short-circuit: only events that KeyEventUtils.isHotkey accepts reach the shortcut
        // handler. Other events return false.
        return KeyEventUtils.isHotkey(event) && handleKeyEvent(event);
    }

    @Override
    public String getTabName(int position) {
        // The position indexes fragmentsById in ascending key order. A position at or past its
        // size returns null, and an empty slot returns an empty string.
        if (fragmentNavigator == null || fragmentsById.size() <= position) {
            return null;
        }
        int key = fragmentsById.keyAt(position);
        SelectionActionListener actionListener = fragmentsById.get(key);
        if (actionListener == null)
            return "";

        // Besides returning the title, this switches the content to the fragment at that position.
        fragmentNavigator.selectNavigationItem((Fragment) actionListener);
        return getString(actionListener.getTitleResId());
    }

    @Override
    public String getCurrentTitle() {
        // Opens the user profile screen each time it is called and returns that screen's title.
        // refreshAfterSync reaches this too.
        Intent intent = new Intent(SshNavigationDrawerActivity.this, UserProfileActivity.class);
        startActivity(intent);
        return getString(R.string.user_info_title);
    }

    @Override
    public String getResourceString(int resId) {
        return getString(resId);
    }

    @Override
    public void openQuickConnect() {
        if (fragmentNavigator != null) {
            // Opened with no view to animate from, so no shared element transition plays.
            fragmentNavigator.openQuickConnect((View) null);
        }
    }

    @Override
    public boolean toggleDrawer() {
        // Returns whether the drawer was open before the call, so true means it has just been
        // closed.
        boolean wasOpen;
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            wasOpen = true;
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
            wasOpen = false;
        }
        return wasOpen;
    }

    @Override
    public void onQuickConnect(View view) {
        // A snippet executor pushed over the stack is popped first, so quick connect replaces it
        // instead of stacking above it.
        popSnippetsBackStack();
        View animHost = Build.VERSION.SDK_INT < 21 ? null : view;
        fragmentNavigator.openQuickConnect(animHost);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The premium item starts a purchase and leaves the drawer open. Any other item only
        // records the choice and closes the drawer. The switch itself happens in onDrawerClosed.
        // An id not in fragmentsById leaves selectedFragment as it was. Returning true shows the
        // item as selected.
        if (itemId == R.id.go_premium_item) {
            PurchaseFlow.startPurchase((AppCompatActivity) this);
        } else {
            SelectionActionListener listener = fragmentsById.get(itemId);
            if (listener instanceof Fragment) {
                selectedFragment = (Fragment) listener;
            }
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    private void setupAuthCallbacks() {
        // Installs a new callback on each call, replacing the previous one. The password prompt is
        // shown only while logged in, so a logged-out user is not asked.
        loginManager.setCallback(new PasswordPromptCallback() {
            @Override
            public void onClose() {
                loginManager.hide();
            }

            @Override
            public void onPasswordEntered(String encryptionPassword, String hmacPassword) {
                // Starts the relogin. Its reply arrives in onServiceCallback with the action
                // action_relogin.
                initLoginModel(encryptionPassword, hmacPassword);
            }

            @Override
            public void onExit() {
                // Exit clears the relogin guard and closes the activity. Cancel only clears the
                // guard, so a later 401 can start again.
                reloginInProgress = false;
                finish();
            }

            @Override
            public void onCancel() {
                reloginInProgress = false;
            }

        });

        if (AppSettings.getInstance().isLoggedIn()) {
            loginManager.show();
        }
    }

    protected void sendConnectionsRefreshBroadcast() {
        Intent intent = new Intent(REFRESH_CONNECTIONS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void sendSshKeysRefreshBroadcast() {
        Intent intent = new Intent(REFRESH_SSH_KEYS);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is handled on a later turn of the main loop, after it has replaced the
        // stored one, so handlers that clear it by calling setIntent take effect.
        SessionManager.getInstance().handleIntent(new IntentHandler(intent));
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        // The drawer is closed on pause so it is not left open on return.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the section stored by an IntentHandler branch. For example, after
        // VIEW_PORT_FORWARDING the top entry is popped and the PF rules list is shown. The flag is
        // then cleared so this happens once.
        if (pendingRefresh) {
            getSupportFragmentManager().popBackStackImmediate();
            restoreLastFragment();
            pendingRefresh = false;
        }
        // Asks for the user profile on each resume while online. A successful profile reply leads
        // on to a trial check, a subscription check and a full sync.
        if (NetworkUtils.isNetworkAvailable(this)) {
            AppComponent.getInstance().getSyncServiceHelper().getUserProfile();
        }
        handleQuickConnectIntent();
        // If the user info screen is found, it is brought back to the front.
        if (isUserInfoActivityRunning()) {
            Intent intent = new Intent(this, SshUserInfoActivity.class);
            intent.setAction("action_simply_bring_to_front");
            startActivity(intent);
        }
    }

    /**
     * Event bus subscribers receive events only between the register call in onStart and the
     * unregister call in onStop.
     */
    @Subscribe
    public void handleUnauthorizedApiResponse(UnauthorizedApiResponseEvent event) {
        setupAuthCallbacks();
    }

    @Subscribe
    public void onHotkeysToastEvent(ShowToastEvent event) {
        // The previous toast is cancelled, so repeated hotkeys show only the newest message
        // instead of queueing them.
        if (hotkeysToast != null) {
            hotkeysToast.cancel();
        }
        hotkeysToast = Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT);
        hotkeysToast.show();
    }

    @Subscribe
    public void onSubscriptionUpdated(SubscriptionNotRestoredEvent event) {
        Toast.makeText(this, R.string.error_restore_subscription, Toast.LENGTH_LONG).show();
    }

    private Toast hotkeysToast;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                // Delete is consumed only while the SFTP screen is visible. Otherwise the case
                // falls through to default and the normal handling.
                if (sftpFragment != null && sftpFragment.isVisible()) {
                    sftpFragment.onDeleteKeyPressed();
                    result = true;
                    break;
                }
                // not handled by the SFTP screen, so the default handling applies
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    private boolean isUserInfoActivityRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at the top activity of at most 10 running tasks and matches by short class name
        // containing the screen's simple name.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            String className = task.topActivity.getShortClassName();
            if (className.contains(SshUserInfoActivity.class.getSimpleName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getInstance().register(this);

        // Retries the quick connect pop deferred from onConnected. The flag is cleared only when
        // quick connect is still on top, so otherwise it waits for a later start.
        if (pendingBackStackPop) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof QuickConnectFragment) {
                pendingBackStackPop = false;
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The activity is unregistered from the event bus after the stop notice. Subscribers stay
        // silent until the next onStart.
        AppStateNotifier.onActivityStopped(this);

        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        // Undoes the semi-transparent action bar style that may have been set while an action mode
        // or the drawer was active.
        ThemeManager.resetActionBarStyle(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLogger.debug("OnActivityResult in NavigationDrawerActivity requestCode = %d", requestCode);
        // Code 3 comes from openTrialRegistration, code 4 from the welcome and trial login
        // screens, and code 1105 from importSshKey. Code 2 opens trial registration only with
        // RESULT_OK.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    openTrialRegistration();
                }
                break;
            case 3:
            case 4: {
                // Result 2 starts the trial login. isFromLoginActivity is true only when the
                // request was 3, meaning registration from the login screen.
                if (resultCode == 2) {
                    startTrialLogin(data, (3 == requestCode));
                }

                // Results 1 and 3 go back to the hosts list and bump the nav header counter. Only
                // result 1 also runs refreshAfterSync.
                if (resultCode == 1 || resultCode == 3) {
                    fragmentNavigator.selectNavigationItem(hostsFragment);
                    MutableLiveData<Integer> selectedItem = navHeaderViewModel.getSelectedItem();
                    if (selectedItem.getValue() == null) {
                        selectedItem.postValue(0);
                    } else {
                        selectedItem.postValue(selectedItem.getValue() + 1);
                    }
                    commitSelectedFragment();
                    if (resultCode == 1) {
                        refreshAfterSync();
                    }
                }
                break;
            }
            case 1105: {
                // A successful key import shows the keychain section with the new key.
                if (resultCode == Activity.RESULT_OK && fragmentNavigator != null) {
                    fragmentNavigator.selectNavigationItem(keychainsFragment);
                }
                break;
            }
            case 32459: {
                // A result without data returns early, without even calling the default handling
                // below.
                if (data == null) {
                    return;
                }
                // Forwarded only once onInitialized has published the purchase flow. Otherwise the
                // result is dropped.
                PurchaseFlow billingManager = (PurchaseFlow) navHeaderViewModel.getPurchaseFlow().getValue();
                if (billingManager != null) {
                    billingManager.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A screen of the content starts with no add button; the sections that have one set it up.
        FloatingActionMenu menu = (FloatingActionMenu) findViewById(R.id.floating_action_menu);
        // Only fragments placed in the content frame reset the floating menu. Fragments with
        // another container leave it alone.
        if (menu != null && fragment.getId() == R.id.content_frame) {
            menu.removeAllMenuButtons();
            menu.hideMenuButton(false);
            ((FloatingActionButton) findViewById(R.id.floating_action_button)).hide(false);
        }
        // Updates the toolbar title from the attached fragment, if it implements
        // SelectionActionListener.
        notifyFragmentAttached(fragment);
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void updateBottomNavigationViewVisibility() {
        // Recomputes the bottom navigation visibility from the current login flag.
        boolean isLogined = AppSettings.getInstance().isLoggedIn();
        updateBottomNavVisibility(isLogined);
    }

    @Subscribe
    public void updateCurrentConnections(ConnectionsChangedEvent event) {
        // Refreshes the drawer badges, the hosts list and the port forwarding rules whenever the
        // set of connections changes.
        updateNavBadges();
        callbacks.resultCallback.onResult(null);
        callbacks.ruleActionCallback.onRulesUpdated();
    }

    @Subscribe
    public void updateDrawerIndicator(DrawerIndicatorEvent event) {
        // Locks or unlocks drawers without a gravity and both the start and end drawers, so no
        // drawer can be swiped open while the indicator is disabled.
        if (event.enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
        }
    }

    private void setMenuBadge(@IdRes int selectItemId, int count) {
        // The badge view is the menu item's action view and must be a TextView. A count of zero or
        // below clears the text and hides the badge.
        TextView badge = (TextView) navigationView.getMenu().findItem(selectItemId).getActionView();
        badge.setTextColor(ContextCompat.getColor(this, R.color.white));
        String text = count > 0 ? String.valueOf(count) : null;
        badge.setText(text);
        badge.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private void setupFloatingMenu() {
        // The floating menu is not animated and closes on a touch outside it. setDrawerLocked then
        // keeps the drawer closed while the menu is open.
        final FloatingActionMenu fab = (FloatingActionMenu) findViewById(R.id.floating_action_menu);
        fab.setIconAnimated(false);
        fab.setClosedOnTouchOutside(true);
        fab.setOnMenuToggleListener(this::setDrawerLocked);
    }

    private void updateBottomNavVisibility(Boolean isLogined) {
        // && binds before ||, so the navigation is hidden when the user is logged in, or when in
        // the experiment and not in group B. For example, a logged-out user in group A sees it
        // hidden, and a logged-out user outside the experiment sees it shown.
        if (isLogined != null && isLogined || (AbExperiment.isInAbExperiment() && !AbExperiment.isGroupB())) {
            bottomNavigationView.setVisibility(View.GONE);
        } else {
            bottomNavigationView.setVisibility(View.VISIBLE);
        }
    }

    private void showWelcomeIfNeeded() {
        // All five conditions must hold: the welcome has not been shown, the user is in the
        // experiment, a free trial is available, the group is A and the user is logged out.
        if (!preferences.contains(WelcomeActivity.WELCOME_SHOWN_KEY) && AbExperiment.isInAbExperiment()
                && AbExperiment.isFreeTrialAvailable()
                && AbExperiment.isGroupA() && !AppSettings.getInstance().isLoggedIn()) {
            Intent welcomeActivityIntent = new Intent(this, WelcomeActivity.class);
            startActivityForResult(welcomeActivityIntent, 4);
        }
    }

    private void showTrialPromoIfNeeded(Boolean isLogined) {

        String trialStartDate = AppSettings.getInstance().getTrialStartDate();
        String trialEndDate = AppSettings.getInstance().getTrialEndDate();
        // Requires a logged-in user and non-empty start and end dates. A null login value counts
        // as logged out.
        if (isLogined != null && isLogined && !TextUtils.isEmpty(trialStartDate) && !TextUtils.isEmpty(trialEndDate)) {
            long startTrialInMils = TimeUtils.parseUtcMillis(trialStartDate);
            long endTrialInMils = TimeUtils.parseUtcMillis(trialEndDate);
            // Both dates are parsed only after the empty checks above, so parseUtcMillis, which
            // returns 0 for a string it cannot read, never sees an empty one here.
            long diff = endTrialInMils - startTrialInMils;
            long nowInMils = System.currentTimeMillis();
            // Shows the promo once, after the trial has ended, when the trial lasted at most
            // 34560000000 ms, and only if it has not been shown before. For example, an end time
            // 1000 ms before now gives a negative difference, so the ended condition holds. The
            // preference written next stops it from showing again.
            if (diff <= 34560000000L && endTrialInMils - nowInMils <= 0 && !preferences.contains("IS_TRIAL_PROMO_SHOWED")) {
                TermiusPremiumFeaturesListActivity.start(this, true);
                preferences.edit().putBoolean("IS_TRIAL_PROMO_SHOWED", true).apply();
            }
        }
    }

    final void onLoginStateChanged(Boolean isLogined) {
        // Rebuilds the drawer's fragment map and the premium items. The value passed in is not
        // used, and the state is read from AppSettings instead.
        updateNavigationForLogin();
    }

    final void onTrialStateChanged(Boolean isLogined) {
        showTrialPromoIfNeeded(isLogined);
    }

    final void onBottomNavChanged(Boolean isLogged) {
        updateBottomNavVisibility(isLogged);
    }

    private void handleLoginError(int statusCode, String errorBody) {
        try {
            // Parses the error body as JSON. A null result re-shows the password prompt. Malformed
            // JSON is only logged, so no prompt appears in that case.
            UserLoginErrorModel errorMessage = new Gson().fromJson(errorBody, UserLoginErrorModel.class);
            if (errorMessage == null) {
                loginManager.show();
                return;
            }

            // Status 487 means a two-factor step. When a code is required, the entered token is
            // added to the kept loginModel and the relogin is sent again. A rejected code shows
            // its error.
            if (statusCode == 487) {
                if (errorMessage.isAuthyCodeRequired()) {
                    twoFactorController.requestAuthCode(new TwoFactorController.AuthCodeCallback() {
                        @Override
                        public void onAuthCodeEntered(String token) {
                            twoFactorController.setLoading(true);
                            loginModel.setAuthyToken(token);
                            syncServiceHelper.startReLogin(loginModel);
                        }
                    });
                } else if (errorMessage.isAuthyCode()) {
                    twoFactorController.showError(errorMessage.getAuthyError());
                }

            } else {
                // A blocked account gets a dialog closed with OK. Any other error re-shows the
                // password prompt.
                if (errorMessage.isAuthBlocked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    DialogHelper helper = new DialogHelper(builder);
                    helper.buildAuthBlockedDialog().setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    loginManager.show();
                }
            }
        } catch (JsonSyntaxException exception) {
            Crashlytics.logException(exception);
        }
    }

    @Override
    public void onServiceCallback(int statusCode, Bundle data) {
        switch (statusCode) {
            // 401 starts a relogin only if none is running and relogin is not suppressed.
            // setupAuthCallbacks runs on every 401 either way, so the prompt callback is always
            // current.
            case 401: {
                if (!reloginInProgress) {
                    if (!AppSettings.getInstance().isReloginSuppressed()) {
                        AppSettings.getInstance().reloadFromPreferences(preferences);
                        reloginInProgress = true;
                    }
                }
                setupAuthCallbacks();
                break;
            }
            default: {
                // Every other status is read together with the action string that the sync service
                // stores in the bundle.
                String action = data.getString("bundle_action");
                if (action.equals("action_first_sync") ||
                        action.equals("action_full_sync") ||
                        action.equals("action_reload_all_data") ||
                        action.equals("action_get_bulk_with_last_synced")) {
                    // 200 or 201 triggers both refresh broadcasts and stores the sync time. 400
                    // goes to BadRequestHandler with the parsed error model.
                    if (statusCode == 200 || statusCode == 201) {
                        sendSshKeysRefreshBroadcast();
                        sendConnectionsRefreshBroadcast();
                        preferences.edit().putString("last_sync_datetime",
                                SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date())).apply();
                    } else if (statusCode == 400) {
                        DebugLogger.error("Bad Request (%s)", action);
                        BulkBadRequest bulkError = (BulkBadRequest) data.getParcelable("bad_request_error_model");
                        badRequestHandler.handle(bulkError, syncServiceHelper);
                    }
                    // The sync flag is cleared after every sync reply, whatever the status, so a
                    // failed sync does not leave the indicator running.
                    preferences.edit().putBoolean("sync_in_progress", false).apply();
                    AppSettings.getInstance().getSyncInProgress().postValue(false);
                } else if (action.equals("action_login")) {
                    if (statusCode == 200) {
                        DebugLogger.debug("User Logined Handler SshNavigationDrawerActivity");
                    }

                } else if (action.equals("action_relogin")) {
                    twoFactorController.setLoading(false);
                    if (statusCode == 200) {
                        // On success the new API key is saved with the username already stored,
                        // and the prompt is told the password was accepted. The login state is
                        // then reloaded and marked as logged in.
                        KeyStorageChecker loginHelper = new KeyStorageChecker(preferences);
                        ApiKey apiKey = (ApiKey) data.getParcelable("bundle_api_key");
                        apiKey.setUsername(AppSettings.getInstance().getApiKey().getUsername());
                        apiKey.saveToPreferences(preferences.edit()).commit();

                        loginManager.onPasswordAccepted(pendingLoginPassword);
                        AppSettings.getInstance().reloadFromPreferences(preferences);
                        AppSettings.getInstance().setLoggedIn(true);

                        SecretKeyStore encryptionStore = new SecretKeyStore();
                        SecretKeyStore hmacStore = new SecretKeyStore();

                        // Each KeyStoreTask calls this listener when it finishes. Because
                        // areKeysStored is checked each time, the relogin is marked done and the
                        // profile requested only after both the encryption key and the HMAC key
                        // are stored.
                        KeyStoreListener keyStoreListener = new KeyStoreListener() {
                            @Override
                            public void onKeyStored() {
                                if (loginHelper.areKeysStored()) {
                                    reloginInProgress = false;
                                    AppComponent.getInstance().getSyncServiceHelper().getUserProfile();
                                }
                            }
                        };
                        KeyStoreTask encryptionKeyStore = new KeyStoreTask(KeyStorageChecker.KeyType.ENCRIPTION, loginHelper, keyStoreListener);
                        KeyStoreTask hmacKeyStore = new KeyStoreTask(KeyStorageChecker.KeyType.HMAC, loginHelper, keyStoreListener);

                        encryptionStore.setTask(encryptionKeyStore);
                        hmacStore.setTask(hmacKeyStore);
                        // The old remote keys are removed before the two new ones are derived from
                        // pendingLoginPassword.
                        preferences.edit().remove("remote_hmac_secret_key").remove("remote_secret_key").apply();
                        encryptionStore.storeEncryptionKey(pendingLoginPassword);
                        hmacStore.storeHmacKey(pendingLoginPassword);

                        loginManager.hide();
                        twoFactorController.reset();
                    } else {
                        handleLoginError(statusCode, data.getString("bundle_error_body"));
                    }


                } else if (action.equals("action_get_user_profile")) {
                    if (statusCode == 200) {
                        // A loaded profile leads to a trial check, a subscription check and a full
                        // sync. Through the sync branch above, the full sync then refreshes the
                        // lists.
                        AppComponent.getInstance().getSyncServiceHelper().getTrialStatus();
                        AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
                        AppComponent.getInstance().getSyncServiceHelper().startFullSync();
                    }
                } else if (action.equals("action_change_username")) {
                    // Writes the current login value back into the setting, so its observers run
                    // again. A null value is left alone.
                    Boolean isLogIn = (Boolean) AppSettings.getInstance().getLoggedInState().getValue();
                    if (isLogIn != null && isLogIn) {
                        AppSettings.getInstance().setLoggedIn(true);
                    } else if (isLogIn != null) {
                        AppSettings.getInstance().setLoggedIn(false);
                    }
                }
                break;
            }
        }
    }

    private void initLoginModel(String encryption, String hmac) {
        // The second password from the prompt is kept for storing the keys after success. Only the
        // first is sent, with the stored username, in the login model.
        pendingLoginPassword = hmac;
        loginModel = new UserLoginModel(AppSettings.getInstance().getApiKey().getUsername(), encryption);
        AppComponent.getInstance().getSyncServiceHelper().startReLogin(loginModel);
    }

    private void startTrialLogin(Intent data, boolean isFromLoginActivity) {
        Intent intent = new Intent(SshNavigationDrawerActivity.this, TrialLoginActivity.class);
        // Passes on the username and password that the previous screen returned. Its result comes
        // back under request code 4.
        intent.putExtra(TrialLoginActivity.EXTRA_USERNAME, data.getStringExtra(TrialLoginActivity.EXTRA_USERNAME));
        intent.putExtra(TrialLoginActivity.EXTRA_PASSWORD, data.getStringExtra(TrialLoginActivity.EXTRA_PASSWORD));
        intent.putExtra(TrialLoginActivity.EXTRA_FROM_REGISTRATION, isFromLoginActivity);
        startActivityForResult(intent, 4);
    }

    private void openTrialRegistration() {
        // Registration opens only for logged-out users. Its result comes back under request code
        // 3.
        if (!AppSettings.getInstance().isLoggedIn()) {
            Intent intent = new Intent(SshNavigationDrawerActivity.this, LoginActivity.class);
            intent.setAction("sa_action_registration_for_trial");
            startActivityForResult(intent, 3);
        }
    }

    private void importSshKey(String path) {
        // A null or empty path does nothing. Any failure while parsing is logged and shown as an
        // import failure toast.
        if (!TextUtils.isEmpty(path)) {
            KeyFileParser parser = new KeyFileParser();
            try {
                SshKeyDBModel sshKey = parser.parse(path);
                Intent intent = new Intent(SshNavigationDrawerActivity.this, SshKeyManagerChangeActivity.class);
                intent.setAction("import");
                Bundle sshKeyBundle = new Bundle();
                sshKeyBundle.putParcelable("ssh_key_extra", sshKey);
                intent.putExtras(sshKeyBundle);
                // The parsed key goes to the key editor in import mode. Success returns under
                // 1105, which opens the keychain section.
                startActivityForResult(intent, 1105);
            } catch (Throwable exception) {
                Crashlytics.logException(exception);
                Toast.makeText(SshNavigationDrawerActivity.this, getString(R.string.import_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    final void initAppServices() {
        // Runs on the worker thread started in onCreate.
        KeyCache.clear();
        initTerminalSettings();
        initStatisticsSending();
    }

    private void restoreLastFragment() {
        // Reads the stored section and shows it as a top-level section without a back stack entry.
        Fragment fragment = fragmentNavigator.getCurrentSection();
        fragmentNavigator.selectNavigationItem(fragment);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void updateNavBadges() {
        // Terminals shows the number of active sessions and port forwarding shows the number of
        // active rules.
        setMenuBadge(R.id.terminals_nav_item, SessionManager.getInstance().getActiveConnections().size());
        setMenuBadge(R.id.pf_rules_nav_item, SessionManager.getInstance().getActiveRuleIds().size());
    }

    private void resetSyncFlag() {
        boolean syncflag = preferences.getBoolean("sync_in_progress", false);
        // A leftover sync flag is cleared only for non-premium users. Premium users keep the
        // stored value. The result is then published with setValue on the main thread.
        if (syncflag && !AppSettings.getInstance().isPremium()) {
            preferences.edit().putBoolean("sync_in_progress", false).apply();
            syncflag = false;
        }
        AppSettings.getInstance().getSyncInProgress().setValue(syncflag);
    }

    final void setDrawerLocked(boolean locked) {
        // Locking is delayed by 100 ms, and unlocking happens at once.
        if (locked) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }, 100);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    private void registerRefreshReceiver() {
        LocalBroadcastManager helper = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(REFRESH_CONNECTIONS);
        filter.addAction(REFRESH_SSH_KEYS);
        helper.registerReceiver(refreshReceiver, filter);
    }

    private void unregisterRefreshReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    private void registerNetworkReceiver() {
        // Listens for system connectivity changes and sends them to the DrawerPresenter network
        // listener.
        IntentFilter networkStateFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver.setListener(callbacks.networkListener);
        registerReceiver(networkReceiver, networkStateFilter);
    }

    private void unregisterNetworkReceiver() {
        // Unregisters, then drops both references to the network listener and the receiver itself.
        unregisterReceiver(networkReceiver);
        networkReceiver.setListener(null);
        callbacks.networkListener = null;
        networkReceiver = null;
    }

    private void handleQuickConnectIntent() {
        // Runs from onResume. The intent is cleared right after, so later resumes do not reopen
        // quick connect.
        if ("action_open_quick_connect".equals(getIntent().getAction()) && fragmentNavigator != null) {
            fragmentNavigator.openQuickConnect((View) null);
            setIntent(new Intent());
        }
    }

    public void openConnectionInTerminal(Connection connection) {
        // Starts the connection and moves the drawer to the Terminals section.
        ConnectionLauncher.connect(this, connection);
        fragmentNavigator.selectNavigationItem(terminalsFragment);
    }

    private void initStatisticsSending() {
        StatisticsScheduler scheduler = new StatisticsScheduler(this);
        // Both schedules use a seven-day interval, each with its own preference key holding the
        // last send time.
        scheduler.scheduleStatistics(AlarmManager.INTERVAL_DAY * 7, "last_statistic_send_time");
        scheduler.scheduleShortcutStatistics(AlarmManager.INTERVAL_DAY * 7, "last_shortcut_statistic_send_time");
    }

    /**
     * Static, so it can serve as a method reference for the key delete dialog without an activity
     * instance.
     */
    static void postSshKeysRefreshEvent() {
        EventBus.getInstance().post(new IdentityListFragment2.IdentityUpdateEvent());
    }

    private void commitSelectedFragment() {
        // Acts only when the drawer choice differs from what is shown. It removes the content
        // fragment, pops the top entry, then switches to the chosen section. currentFragment must
        // be non-null here.
        if (selectedFragment != null && !currentFragment.equals(selectedFragment)) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            fragmentNavigator.showFragment(fragment);
            fragmentNavigator.selectNavigationItem(selectedFragment);
        }
    }

    private void popSnippetsBackStack() {
        if (isSnippetsFragmentVisible()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    private boolean isSnippetsFragmentVisible() {
        // True only while the snippet executor is the chosen fragment and the back stack is not
        // empty.
        return selectedFragment != null && selectedFragment.equals(snippetsListFragment)
                && getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    private Fragment ensureSftpFragment() {
        // Created once with an empty connection list. Later calls reuse it but still re-register
        // it and show its item, since registerFragmentsById may have cleared the map.
        if (sftpFragment == null) {
            sftpFragment = new SftpFragment();
            sftpFragment.setConnections(new ArrayList<>());
        }

        fragmentsById.put(R.id.sftp_nav_item, sftpFragment);
        navigationView.getMenu().findItem(R.id.sftp_nav_item).setVisible(true);
        return sftpFragment;
    }

    private Fragment ensureSnippetsFragment() {
        if (snippetsFragment == null) {
            SnippetSyncHandler actionListener = new SnippetSyncHandler() {
                @Override
                public void onSnippetSaved(long selectedId) {
                    // A saved snippet is loaded again by its local id and opened in the snippet
                    // editor.
                    SnippetDBModel row = (SnippetDBModel) snippetDBAdapter.getItemByLocalId(selectedId);
                    fragmentNavigator.openSnippetDetails(row);
                }

                @Override
                public void onSnippetDeleted(long id) {
                    // This callback looks up a port knocking row by the given id and opens its
                    // details screen.
                    PortKnockingDBModel row = (PortKnockingDBModel) portKnockingDBAdapter.getItemByLocalId(id);
                    fragmentNavigator.openPortKnockingDetails(row);
                }
            };
            snippetsFragment = new SnippetListFragment();
            snippetsFragment.setCallback(actionListener);
        }
        // Registering again on each call matters because registerFragmentsById clears the map
        // before updateNavigationForLogin calls this.
        fragmentsById.put(R.id.snippets_nav_item, snippetsFragment);
        navigationView.getMenu().findItem(R.id.snippets_nav_item).setVisible(true);

        return snippetsFragment;
    }

    private void resetLastOpenedFragmentKey() {
        resetLastOpenedFragmentKey(Section.Terminals);
    }

    private void resetLastOpenedFragmentKey(Section section) {
        // Stores the constant's name, which is the form getCurrentSection reads back with valueOf.
        String lastFragmentValue = section.name();
        preferences.edit().putString("LastOpenedFragment", lastFragmentValue).apply();
    }

    private void savePendingArg() {
        pendingRefresh = true;
    }

    private void refreshAfterSync() {
        // Only calls getCurrentTitle, so a refresh opens the user profile screen.
        getCurrentTitle();
    }

    private void setupSyncPanel() {
        // The holder binds the sync panel to the drawer. No reference to it is kept.
        new SyncPanelViewHolder(navigationView, this, this::onRefreshClick);
    }

    private void updateNavigationForLogin() {
        // The map is rebuilt first, because it is cleared there, and then the premium-only
        // sections are added back. SFTP and snippets appear only for logged-in premium users.
        registerFragmentsById();
        if (AppSettings.getInstance().isLoggedIn()) {
            if (AppSettings.getInstance().isPremium()) {
                ensureSftpFragment();
                ensureSnippetsFragment();
            } else {
                hideSftpAndSnippets();
            }
        } else {
            hideSftpAndSnippets();
        }
    }

    private void hideSftpAndSnippets() {
        // Map entries are removed only for fragments that were created. Both menu items are hidden
        // in every case.
        if (sftpFragment != null) {
            if (fragmentsById.get(R.id.sftp_nav_item) != null) {
                fragmentsById.delete(R.id.sftp_nav_item);
            }
        }
        navigationView.getMenu().findItem(R.id.sftp_nav_item).setVisible(false);

        if (snippetsFragment != null) {
            if (fragmentsById.get(R.id.snippets_nav_item) != null) {
                fragmentsById.delete(R.id.snippets_nav_item);
            }
        }
        navigationView.getMenu().findItem(R.id.snippets_nav_item).setVisible(false);
    }

    private void setupNavigationViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        bottomNavigationView = (NavigationView) findViewById(R.id.nav_view_bottom);
        bottomNavigationView.setNavigationItemSelectedListener(this);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        LiveData isLogined = AppSettings.getInstance().getLoggedInState();
        DebugLogger.debug("register to observe isLogined initializeNavViews");
        // A third observer on the login state, this one for the bottom navigation.
        isLogined.observe(this, value -> onBottomNavChanged((Boolean) value));
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open,
                R.string.drawer_close) {
            // Set when the drawer opens. A value of 0 means it has not opened yet, so no screen
            // change timing is sent.
            private long lastDrawerOpenTime;

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The nav header counter is bumped on each close, starting at 0 when unset, so
                // observers always see a change.
                MutableLiveData<Integer> selectedItem = navHeaderViewModel.getSelectedItem();
                if (selectedItem.getValue() == null) {
                    selectedItem.postValue(0);
                } else {
                    selectedItem.postValue(selectedItem.getValue() + 1);
                }
                // This is where a drawer click takes effect: the screen switches only when the
                // chosen fragment differs from the shown one.
                if (selectedFragment != null && !currentFragment.equals(selectedFragment)) {
                    ThemeManager.resetActionBarStyle(SshNavigationDrawerActivity.this);
                    sendScreenChangedEvent();
                    fragmentNavigator.selectNavigationItem(selectedFragment);
                }
            }

            private void sendScreenChangedEvent() {
                if (lastDrawerOpenTime != 0) {
                    String currentScreen = String.format("from %s to %s", getString(((SelectionActionListener) currentFragment).getTitleResId()),
                            getString(((SelectionActionListener) selectedFragment).getTitleResId()));
                    // Time the drawer was open, in whole seconds by integer division. For example,
                    // opened at 10000 ms and closed at 12500 ms gives 2.
                    long timeSpent = (System.currentTimeMillis() - lastDrawerOpenTime) / 1000;
                    Analytics.getInstance().sendLabeledTiming("Sidebar", "Screen Changed", currentScreen, timeSpent);
                }
                // When leaving Terminals, the number of active sessions is sent as the timing
                // value.
                if (currentFragment.equals(terminalsFragment)) {
                    Analytics.getInstance().sendLabeledTiming("Terminals", "Screen Changed", "Active Connections",
                            SessionManager.getInstance().getActiveConnections().size());
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Badges are refreshed and the keyboard hidden each time the drawer opens, before
                // the open time is noted.
                updateNavBadges();
                Analytics.getInstance().sendScreenName("Sidebar");
                hideKeyboard();
                lastDrawerOpenTime = System.currentTimeMillis();
                sendSidebarOpenedEvent();
            }

            private void sendSidebarOpenedEvent() {
                // One-time event: the time from install to the first drawer open. The flag is
                // cleared even when the install time is 0, and errors are only logged.
                boolean shouldSend = preferences.getBoolean("should_send_sidebar_open_event", false);
                if (shouldSend) {
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        long firstInstallTime = packageInfo.firstInstallTime;
                        if (firstInstallTime != 0) {
                            long timeBeforeOpened = lastDrawerOpenTime - firstInstallTime;
                            Analytics.getInstance().sendBucketedTiming("Sidebar", "Time Before Opened First Time", timeBeforeOpened);
                        }
                        preferences.edit().putBoolean("should_send_sidebar_open_event", false).apply();
                    } catch (Throwable exception) {
                        Crashlytics.logException(exception);
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                // Switches the action bar to the semi-transparent style when the drawer starts
                // settling while not reported open. onSupportActionModeFinished and a drawer
                // screen change reset it.
                if (newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    ThemeManager.setActionBarStyle(SshNavigationDrawerActivity.this, ThemeManager.ActionBarStyle.SemiTransparent);
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    private void registerFragmentsById() {
        // The map is cleared first, so sections removed since the last call do not stay. SFTP and
        // snippets are added only by the ensure methods.
        fragmentsById.clear();
        fragmentsById.put(R.id.hosts_nav_item, hostsFragment);
        fragmentsById.put(R.id.terminals_nav_item, terminalsFragment);
        fragmentsById.put(R.id.pf_rules_nav_item, pfRulesFragment);
        fragmentsById.put(R.id.keychains_nav_item, keychainsFragment);
        fragmentsById.put(R.id.histories_nav_item, historyFragment);
        fragmentsById.put(R.id.known_hosts_nav_item, knownHostsFragment);
        fragmentsById.put(R.id.settings_nav_item, settingsFragment);
        fragmentsById.put(R.id.feedback_nav_item, feedbackFragment);
    }

    private void initTerminalSettings() {
        final CompletionProvider completionProvider = CompletionProvider.getInstance();
        // Completion draws on three sources: snippets as the user source, command history as the
        // session source and a dictionary as the base.
        completionProvider.setUserSource(SnippetCompletionSource.getInstance());
        completionProvider.setSessionSource(HistoryCompletionSource.getInstance());
        completionProvider.setBaseSource(DictionaryCompletionSource.getInstance());
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the drawer layout's window token, which hides the keyboard for any view in this
        // window.
        imm.hideSoftInputFromWindow(drawerLayout.getWindowToken(), 0);
    }

    private void notifyFragmentAttached(Fragment fragment) {
        if (fragment instanceof SelectionActionListener) {
            SelectionActionListener listener = (SelectionActionListener) fragment;
            // Titles are applied only once updater exists, so fragments attached during onCreate
            // before that keep the existing title.
            if (updater != null) {
                updater.update(listener);
            }
        }
    }

    private void showStartupDialogs() {
        // Startup dialogs are skipped when the activity was opened to view a file or link, so that
        // task is not interrupted.
        if (!isViewIntent(getIntent())) {
            StartupDialogs.init(preferences);
            StartupDialogs.showIfNeeded(this);
        }
    }

    private int findFragmentId(@NonNull Fragment selectedItem) {
        // Linear scan comparing with equals. It returns 0 when the fragment is not registered, and
        // replaceFragment treats that as no menu item.
        for (int i = 0; i < fragmentsById.size(); i++) {
            int id = fragmentsById.keyAt(i);
            SelectionActionListener listener = fragmentsById.get(id);
            if (selectedItem.equals(listener)) {
                return id;
            }
        }
        return 0;
    }

    private void handleIncomingData() {
        final Uri file = getIntent().getData();
        // A VIEW intent without data only shows an error toast.
        if (file == null) {
            Toast.makeText(this, R.string.open_file_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // File URIs are imported straight from their path.
        if (file.getScheme().equals("file")) {
            String path = file.getPath();
            importSshKey(path);
            return;
        }
        if (file.getScheme().equals("content")) {
            final String name;
            try {
                // Content URIs are read through the content resolver. The display name is used as
                // the file name, and a missing column or null name ends the import silently.
                Cursor returnCursor = getContentResolver().query(file, null, null, null, null);
                returnCursor.moveToFirst();
                int nameID = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameID < 0) {
                    returnCursor.close();
                    return;
                }
                name = returnCursor.getString(nameID);
                if (name == null) {
                    returnCursor.close();
                    return;
                }
            } catch (Exception exception) {
                Crashlytics.logException(exception);
                return;
            }

            // The shared content is copied into the cache directory and imported from there
            InputStream iStream = null;
            try {
                iStream = getContentResolver().openInputStream(file);
                // new File(name).getName() keeps only the last part of the name, so a name such as
                // keys/id_rsa becomes id_rsa inside the cache directory.
                File keyfile = new File(getCacheDir(), new File(name).getName());
                OutputStream outputStream = new FileOutputStream(keyfile);

                try {
                    try {
                        // Copies in 1024-byte chunks until read returns -1. The output is flushed
                        // and closed even if a write fails.
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = iStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                } catch (Exception exception) {
                    ThrowableExtension.printStackTrace(exception);
                }
                // The import runs on the copied file even after a copy error, which was only
                // printed.
                String path = keyfile.getAbsolutePath();
                importSshKey(path);
            } catch (FileNotFoundException exception) {
                ThrowableExtension.printStackTrace(exception);
            } finally {
                // The input stream is closed in every case, and a failure to close is only
                // printed.
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (IOException exception) {
                        ThrowableExtension.printStackTrace(exception);
                    }
                }
            }
            return;
        }
        // Any other scheme is read as a host URI, and a host that parses is connected.
        Host host = HostUriParser.parse(getIntent());
        if (host != null)
            ConnectionLauncher.connect(this, host);

    }
}
