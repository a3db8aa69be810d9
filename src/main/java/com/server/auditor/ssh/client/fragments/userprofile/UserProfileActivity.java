/*
 * Hosts the user profile fragment and owns the PurchaseFlow billing object used on that screen.
 * onCreate gets two activity-scoped ViewModels and creates the PurchaseFlow with this activity as
 * its callback. It then sets the layout, adds the fragment, configures the toolbar and theme, and
 * restores the sync flag. When billing reports that it is initialized, the manager is published
 * through UserProfileViewModel's LiveData, and a completed purchase sets BillingStateViewModel's
 * purchase state to true. The activity is registered as a subscription listener only between
 * onStart and onStop.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.BillingCallback;
import com.server.auditor.ssh.client.billing.BillingStateViewModel;
import com.server.auditor.ssh.client.billing.PurchaseFlow;
import com.server.auditor.ssh.client.utils.ThemeManager;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;

import org.greenrobot.eventbus.Subscribe;

public class UserProfileActivity extends AppCompatActivity implements PurchaseFlow.SubscriptionListener, BillingCallback {
    UserProfileFragment profileFragment;
    private UserProfileViewModel profileViewModel;
    private BillingStateViewModel billingStateViewModel;

    private PurchaseFlow billingManager;

    /**
     * Copies the stored "sync_in_progress" preference into the app-wide LiveData. The value is
     * false when the key is absent.
     */
    private void restoreSyncState() {
        boolean isSyncing = AppComponent.getInstance().getSharedPreferences().getBoolean("sync_in_progress", false);
        AppSettings.getInstance().getSyncInProgress().setValue(isSyncing);
    }

    private void addProfileFragment() {
        profileFragment = new UserProfileFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, profileFragment)
                .commit();
    }

    /**
     * Reads the title from profileFragment, so it must run after addProfileFragment, as onCreate
     * does.
     */
    private void setupToolbar() {
        Toolbar bar = (Toolbar) findViewById(R.id.toolbar);
        bar.setTitle(profileFragment.getTitleResId());
        bar.setNavigationIcon(R.drawable.arrow_left_float_light);
        setSupportActionBar(bar);
    }

    private void applyDefaultTheme() {
        ThemeManager.setActionBarStyle(this, ThemeManager.ActionBarStyle.Default);
    }

    @Override
    public void onInitialized() {
        profileViewModel.getBillingManagerData().setValue(billingManager);
    }

    @Override
    public void onPurchaseCompleted() {
        billingStateViewModel.getPurchaseState().setValue(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is forwarded, and only when a manager exists and the result
        // carries data. Every other result goes only to super.
        if (requestCode == 32459 && billingManager != null && data != null) {
            billingManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ViewModelProviders.of(this) scopes both models to this activity, so a fragment that asks
        // with the activity gets the same instances.
        profileViewModel = ViewModelProviders.of(this).get(UserProfileViewModel.class);
        billingStateViewModel = ViewModelProviders.of(this).get(BillingStateViewModel.class);
        billingManager = new PurchaseFlow(this);
        billingManager.setListener((BillingCallback) this);
        setContentView(R.layout.user_profile_activity);
        addProfileFragment();
        setupToolbar();
        applyDefaultTheme();
        restoreSyncState();
    }

    @Override
    protected void onDestroy() {
        // Calls loadOwnedPurchases on the manager before the activity is destroyed, if one was
        // created.
        if (billingManager != null) {
            billingManager.loadOwnedPurchases();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added here and removed in onStop, so subscription updates reach the activity only while
        // it is started.
        billingManager.addUpdateListener((PurchaseFlow.SubscriptionListener) this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        billingManager.removeUpdateListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Subscribe
    @Override
    public void onSubscriptionUpdated(SubscriptionRestoredEvent licenseUpdatedEvent) {

    }

    /**
     * Carries the PurchaseFlow to observers through LiveData. The constructor explicitly sets
     * null, so observers get null first and then the manager once onInitialized runs.
     */
    public static class UserProfileViewModel extends ViewModel {
        private MutableLiveData<PurchaseFlow> billingManagerData = new MutableLiveData<>();

        public UserProfileViewModel() {
            billingManagerData.setValue((PurchaseFlow) null);
        }

        public MutableLiveData<PurchaseFlow> getBillingManagerData() {
            return billingManagerData;
        }
    }
}
