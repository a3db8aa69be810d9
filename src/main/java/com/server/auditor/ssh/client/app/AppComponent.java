/*
 * Process-wide container built once by initialize; every field is final and set in the
 * constructor, so all callers share the same preferences, database helper and adapters. All
 * database adapters work over one DatabaseHelper, and several take others as arguments. Groups and
 * hosts use the identity and snippet adapters, and rules and chain hosts use the hosts adapter.
 * Each API adapter wraps the database adapter of the same kind, and the sync helper, built over
 * the preferences and the database helper, feeds the synchronization and subscription APIs.
 * getInstance returns null until initialize has run.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.crypto.PasswordPromptController;
import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.database.adapters.ChainHostRepository;
import com.server.auditor.ssh.client.database.adapters.CompletionDBAdapter;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PortKnockingDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetHostDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.synchronization.SubscriptionApi;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.SynchronizationApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PortKnockingApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetHostApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.TagApiAdapter;
import com.server.auditor.ssh.client.utils.data.UserDataHelper;

/**
 * Hands out the app's shared preferences, database adapters and API adapters. The application
 * creates it on start, over the default shared preferences and the database file.
 */
public class AppComponent {

    /**
     * Set by initialize and never cleared; being static, it lives as long as the process.
     */
    private static AppComponent instance;

    private final SharedPreferences sharedPreferences;
    private final DatabaseHelper databaseHelper;
    private final GroupDBAdapter groupDBAdapter;
    private final HostsDBAdapter hostsDBAdapter;
    private final ChainHostRepository chainHostRepository;
    private final TagDBAdapter tagDBAdapter;
    private final TagHostDBAdapter tagHostDBAdapter;
    private final IdentityDBAdapter identityDBAdapter;
    private final SshKeyDBAdapter sshKeyDBAdapter;
    private final SnippetDBAdapter snippetDBAdapter;
    private final SnippetHostDBAdapter snippetHostDBAdapter;
    private final PFRulesDBAdapter pfRulesDBAdapter;
    private final PortKnockingDBAdapter portKnockingDBAdapter;
    private final CompletionDBAdapter completionDBAdapter;
    private final ShortcutsTrainDBAdapter shortcutsTrainDBAdapter;
    private final SshKeyApiAdapter sshKeyApiAdapter;
    private final IdentityApiAdapter identityApiAdapter;
    private final SnippetApiAdapter snippetApiAdapter;
    private final SnippetHostApiAdapter snippetHostApiAdapter;
    private final PFApiAdapter pfApiAdapter;
    private final PortKnockingApiAdapter portKnockingApiAdapter;
    private final TagApiAdapter tagApiAdapter;
    private final SyncServiceHelper syncServiceHelper;
    private final SynchronizationApiAdapter synchronizationApiAdapter;
    private final SubscriptionApi subscriptionApi;

    /**
     * The order of construction matters: each adapter is built only after the adapters it takes as
     * arguments. Reading a final field before it is assigned does not compile, so a bad reordering
     * shows at build time.
     */
    private AppComponent(Context context) {
        // The package's default preferences file; TermiusApplication hands this same object to
        // AppSettings.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // One helper over the file "termius.db" is passed to every database adapter and to the
        // sync helper, so they all share the same helper object.
        DatabaseHelper helper = new DatabaseHelper(context, "termius.db");
        databaseHelper = helper;
        identityDBAdapter = new IdentityDBAdapter(helper);
        sshKeyDBAdapter = new SshKeyDBAdapter(helper);
        snippetDBAdapter = new SnippetDBAdapter(helper);
        // Groups need the identity and snippet adapters, which are why those are created first;
        // hosts additionally need groups.
        groupDBAdapter = new GroupDBAdapter(helper, identityDBAdapter, snippetDBAdapter);
        hostsDBAdapter = new HostsDBAdapter(helper, groupDBAdapter, identityDBAdapter, snippetDBAdapter);
        tagDBAdapter = new TagDBAdapter(helper);
        tagHostDBAdapter = new TagHostDBAdapter(helper);
        snippetHostDBAdapter = new SnippetHostDBAdapter(helper);
        // Port-forwarding rules and the chain-host repository depend on hostsDBAdapter, so they
        // come after it.
        pfRulesDBAdapter = new PFRulesDBAdapter(helper, hostsDBAdapter);
        chainHostRepository = new ChainHostRepository(helper, hostsDBAdapter);
        portKnockingDBAdapter = new PortKnockingDBAdapter(helper);
        completionDBAdapter = new CompletionDBAdapter(helper);
        shortcutsTrainDBAdapter = new ShortcutsTrainDBAdapter(helper);
        // Each API adapter takes the database adapter of its own kind; no API adapter is built
        // here for hosts, groups or tag-host links.
        sshKeyApiAdapter = new SshKeyApiAdapter(sshKeyDBAdapter);
        identityApiAdapter = new IdentityApiAdapter(identityDBAdapter);
        snippetApiAdapter = new SnippetApiAdapter(snippetDBAdapter);
        snippetHostApiAdapter = new SnippetHostApiAdapter(snippetHostDBAdapter);
        pfApiAdapter = new PFApiAdapter(pfRulesDBAdapter);
        portKnockingApiAdapter = new PortKnockingApiAdapter(portKnockingDBAdapter);
        tagApiAdapter = new TagApiAdapter(tagDBAdapter);
        // The sync helper takes the preferences and the database helper directly; the
        // synchronization and subscription APIs below both go through it.
        syncServiceHelper = new SyncServiceHelper(sharedPreferences, helper);
        synchronizationApiAdapter = new SynchronizationApiAdapter(syncServiceHelper);
        subscriptionApi = new SubscriptionApi(syncServiceHelper);
    }

    /** Called by the application on start. */
    static void initialize(Context context) {
        // A second call replaces the instance with a fresh one and fresh adapters, while objects
        // already handed out keep their references to the old ones.
        instance = new AppComponent(context);
    }

    public static AppComponent getInstance() {
        // Null until initialize has run, which TermiusApplication.onCreate does on start.
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public HostsDBAdapter getHostsDBAdapter() {
        return hostsDBAdapter;
    }

    public ChainHostRepository getChainHostRepository() {
        return chainHostRepository;
    }

    public GroupDBAdapter getGroupDBAdapter() {
        return groupDBAdapter;
    }

    public TagDBAdapter getTagDBAdapter() {
        return tagDBAdapter;
    }

    public TagHostDBAdapter getTagHostDBAdapter() {
        return tagHostDBAdapter;
    }

    public IdentityDBAdapter getIdentityDBAdapter() {
        return identityDBAdapter;
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        return sshKeyDBAdapter;
    }

    public SnippetDBAdapter getSnippetDBAdapter() {
        return snippetDBAdapter;
    }

    public SnippetHostDBAdapter getSnippetHostDBAdapter() {
        return snippetHostDBAdapter;
    }

    public PFRulesDBAdapter getPFRulesDBAdapter() {
        return pfRulesDBAdapter;
    }

    public PortKnockingDBAdapter getPortKnockingDBAdapter() {
        return portKnockingDBAdapter;
    }

    public CompletionDBAdapter getCompletionDBAdapter() {
        return completionDBAdapter;
    }

    public ShortcutsTrainDBAdapter getShortcutsTrainDBAdapter() {
        return shortcutsTrainDBAdapter;
    }

    public SshKeyApiAdapter getSshKeyApiAdapter() {
        return sshKeyApiAdapter;
    }

    public IdentityApiAdapter getIdentityApiAdapter() {
        return identityApiAdapter;
    }

    public SnippetApiAdapter getSnippetApiAdapter() {
        return snippetApiAdapter;
    }

    public SnippetHostApiAdapter getSnippetHostApiAdapter() {
        return snippetHostApiAdapter;
    }

    public PFApiAdapter getPFApiAdapter() {
        return pfApiAdapter;
    }

    public PortKnockingApiAdapter getPortKnockingApiAdapter() {
        return portKnockingApiAdapter;
    }

    public TagApiAdapter getTagApiAdapter() {
        return tagApiAdapter;
    }

    public SyncServiceHelper getSyncServiceHelper() {
        return syncServiceHelper;
    }

    public SynchronizationApiAdapter getSynchronizationApiAdapter() {
        return synchronizationApiAdapter;
    }

    public SubscriptionApi getSubscriptionApi() {
        return subscriptionApi;
    }

    /**
     * Unlike the getters above, this returns a new helper on every call, over whatever sync helper
     * the caller passes.
     */
    public UserDataHelper getUserDataHelper(SyncServiceHelper syncServiceHelper) {
        return new UserDataHelper(syncServiceHelper);
    }

    /**
     * Also new on every call and bound to the given activity, so nothing ties it to other screens.
     */
    public PasswordPromptController getPasswordPromptController(Activity activity) {
        return new PasswordPromptController(activity);
    }
}
