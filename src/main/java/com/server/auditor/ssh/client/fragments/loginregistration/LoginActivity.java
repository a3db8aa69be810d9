/*
 * Shows the login or registration screen chosen from the launching intent's action and from
 * purchase data stored in shared preferences. onCreate inflates the layout, registers with the
 * event bus, and reads the action, purchase token and subscription SKU. It then lets
 * setupActionBar pick the title and showInitialFragment pick the fragment, both using the same
 * conditions. A logged-in user with a stored token and SKU is sent to the subscription update
 * instead, and the activity closes. A RegistrationFailedEvent swaps in a login fragment prefilled
 * with the email, and onDestroy restores the action bar style and unregisters from the bus.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.ThemeManager;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends SshBaseFragmentActivity {

    private ActionBar actionBar;
    private BaseLoginFragment fragment;
    /**
     * Intent action that selects the screen; stays null when there is no intent or the intent has
     * no action.
     */
    private String action;
    /**
     * Empty string rather than null when nothing is stored, so TextUtils.isEmpty is the test for
     * absence.
     */
    private String purchaseToken;
    private String subscriptionSku;

    private void applyTheme() {
        ThemeManager.setActionBarStyle(this, ThemeManager.ActionBarStyle.DefaultDark);
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The branch order matches showInitialFragment, so the title always describes the
            // fragment that is actually shown.
            if ("sa_action_login".equals(action)) {
                actionBar.setTitle(R.string.login_screen);
            } else {
                if (AppSettings.getInstance().isLoggedIn() && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(subscriptionSku)) {
                    actionBar.setTitle(R.string.update_subscription_screen);
                } else {
                    actionBar.setTitle(R.string.registration_screen);
                }

            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            // The analytics screen name is the title text chosen just above, so a change to the
            // title strings also changes the reported names.
            Analytics.getInstance().sendScreenName(actionBar.getTitle().toString());
        }
    }

    private void showInitialFragment() {
        if ("sa_action_login".equals(action)) {
            // The extra defaults to false when the launcher did not set it.
            fragment = LoginFragment.newInstance(getIntent().getBooleanExtra("is_need_update_subscription", false));
        } else if (AppSettings.getInstance().isLoggedIn() && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(subscriptionSku)) {
            // In this branch no fragment is added: the update is handed off, the activity
            // finishes, and the return skips the transaction below.
            AppComponent.getInstance().getSubscriptionApi().updateSubscription(this, purchaseToken, subscriptionSku);
            finish();
            return;
        } else if ("sa_action_registration_for_trial".equals(action)) {
            fragment = RegistrationFragment.newInstance(true);
        } else {
            fragment = RegistrationFragment.newInstance(false);
        }

        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    protected void setContentLayout(int layout) {
        // The wrapper layout is fixed; the requested layout is inflated into its content_frame, so
        // callers only choose the inner content.
        setContentView(R.layout.login_flat_toolbar_scroll_activity_container);
        ViewGroup targetLayout = (ViewGroup) findViewById(R.id.content_frame);
        View.inflate(this, layout, targetLayout);
        bindRootView(findViewById(R.id.rootContentView), targetLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on so that flows started by the current fragment receive them.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.fragment_container);
        // Registration is needed before a RegistrationFailedEvent can reach onRegistrationFaild;
        // onDestroy undoes it.
        EventBus.getInstance().register(this);

        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        }
        // Both values are read before setupActionBar and showInitialFragment, because both methods
        // test them.
        purchaseToken = AppComponent.getInstance().getSharedPreferences().getString("sa_pro_purchase_tooken", "");
        subscriptionSku = AppComponent.getInstance().getSharedPreferences().getString("sa_pro_subscription_sku", "");

        setupActionBar();
        applyTheme();
        showInitialFragment();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the DefaultDark style set in applyTheme, so screens opened afterwards get the
        // semi-transparent bar.
        ThemeManager.setActionBarStyle(this, ThemeManager.ActionBarStyle.SemiTransparent);
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onRegistrationFaild(RegistrationFailedEvent event) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Added to the back stack, so Back returns to the registration fragment it replaced.
        fragmentTransaction
                .replace(R.id.container, LoginFragment.newInstanceWithEmail(event.getLogin()))
                .addToBackStack(null).commit();
        // The title is set by hand because setupActionBar only runs once, in onCreate.
        actionBar.setTitle(R.string.login_screen);
    }

}
