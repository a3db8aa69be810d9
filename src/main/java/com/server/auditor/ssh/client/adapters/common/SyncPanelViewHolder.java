/*
 * Drives the navigation drawer header, switching between the stock header, a promo banner and a
 * profile header with sync status, trial countdown and an account initial. The constructor
 * attaches the extra headers and subscribes small observer classes to view-model and AppSettings
 * live data; each observer calls back one of the package-private on... methods. Those funnel into
 * the private update routines, which also read AppSettings and shared preferences directly. The
 * holder registers with the activity lifecycle so the whole header is redrawn on each resume.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.billing.PurchaseFlow;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.server.auditor.ssh.client.utils.analytics.AbExperiment;
import com.server.auditor.ssh.client.navigation.NavHeaderViewModel;
import com.server.auditor.ssh.client.navigation.TermiusPremiumFeaturesListActivity;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

public class SyncPanelViewHolder implements LifecycleObserver {

    private Button buySubscriptionButton;
    private View accountView;
    private TextView iconTextView;
    private TextView subtitleView;
    private View profileHeaderView;
    private View promoHeaderView;
    private View defaultHeaderView;
    private TextView promoTitleView;
    private TextView promoDescriptionView;
    private SimpleDraweeView promoImageView;
    private NavHeaderViewModel viewModel;

    public SyncPanelViewHolder(NavigationView navigationView,
                               AppCompatActivity activity,
                               View.OnClickListener profileHeaderClickListener) {
        // Registering with the lifecycle makes updateNavHeaderState run on every ON_RESUME.
        activity.getLifecycle().addObserver(this);

        // Every lifecycle state except DESTROYED passes this test, so only a destroyed activity
        // skips inflating the headers and wiring the observers.
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED)) {
            LayoutInflater inflater = LayoutInflater.from(navigationView.getContext());
            profileHeaderView = inflater.inflate(R.layout.profile_header, null);
            promoHeaderView = inflater.inflate(R.layout.header_promo, null);
            // Read before the two additions, so index 0 is the header the drawer already had, not
            // one added here.
            defaultHeaderView = navigationView.getHeaderView(0);

            navigationView.addHeaderView(profileHeaderView);
            navigationView.addHeaderView(promoHeaderView);

            defaultHeaderView.setVisibility(View.GONE);
            promoHeaderView.setVisibility(View.GONE);
            profileHeaderView.setVisibility(View.GONE);
            profileHeaderView.setOnClickListener(profileHeaderClickListener);
            promoHeaderView.setOnClickListener(new OnboardingClickListener(this));

            subtitleView = (TextView) profileHeaderView.findViewById(R.id.subtitle);
            iconTextView = (TextView) profileHeaderView.findViewById(R.id.icon_text);
            accountView = profileHeaderView.findViewById(R.id.header_account_view);
            buySubscriptionButton = (Button) profileHeaderView.findViewById(R.id.buy_subscription);

            promoTitleView = (TextView) promoHeaderView.findViewById(R.id.promo_header_title);
            promoDescriptionView = (TextView) promoHeaderView.findViewById(R.id.promo_header_description);
            promoImageView = (SimpleDraweeView) promoHeaderView.findViewById(R.id.promo_header_image);

            // Scoped to the activity, so the promo index and purchase flow are shared with other
            // users of the same activity and survive configuration changes.
            viewModel = ViewModelProviders.of(activity).get(NavHeaderViewModel.class);

            // Observers bound to the activity lifecycle get the current value once it is started,
            // if one is set, and each change after that; they are removed when it is destroyed.
            viewModel.getPromoIndex().observe(activity, new PromoObserver(this));
            AppSettings.getInstance().getSyncInProgress().observe(activity, new SyncStatusObserver(this));
            viewModel.getPurchaseFlow().observe(activity, new BillingObserver(this));
            AppSettings.getInstance().getPremiumStatus().observe(activity, new PremiumButtonObserver(this));
            AppSettings.getInstance().getLoggedInState().observe(activity, new AuthObserver(this));
            AppSettings.getInstance().getNavHeaderUpdates().observe(activity, new NavHeaderObserver(this));
        }

    }

    final void onNavHeaderChanged(Boolean isOk) {
        updateNavHeaderState();
    }

    /**
     * The purchase flow is read at click time; while it is null or its billing service is not
     * initialized, the click does nothing.
     */
    final void onSyncExpiredClick(View view) {
        PurchaseFlow billingState = viewModel.getPurchaseFlow().getValue();

        if (billingState != null && billingState.isServiceInitialized()) {
            billingState.onSubscribeClick();
        }
    }

    final void onPromoIndexChanged(Integer index) {
        updatePromo(index);
    }

    final void onSyncStatusChanged(Boolean isOk) {
        updateSyncState(isOk);
        refreshAccount();
    }

    final void onBillingChanged(PurchaseFlow billingState) {
        updateTrialState(billingState);
    }

    /**
     * The trial UI is recomputed from the purchase flow the view model holds now, since
     * updateTrialState rereads premium and login state from AppSettings itself.
     */
    final void onSubscriptionChanged(Boolean isActive) {
        updateTrialState(viewModel.getPurchaseFlow().getValue());
    }

    /**
     * Switches headers first, then the trial button and subtitle, then the account initial using
     * the observed value; updateTrialState's own refresh reads AppSettings instead.
     */
    final void onAuthChanged(Boolean isActive) {
        updateProfileHeader(isActive);
        updateTrialState(viewModel.getPurchaseFlow().getValue());
        updateAccountLetter(isActive);
    }

    final void onBillingClick(View view) {
        PurchaseFlow billingState = viewModel.getPurchaseFlow().getValue();

        if (billingState != null && billingState.isServiceInitialized()) {
            billingState.onSubscribeClick();
        }
    }

    final void onOnboardingClick(View view) {
        startOnboarding(view);
    }

    /**
     * Runs on every ON_RESUME and on nav-header updates. The promo banner is refreshed only while
     * logged out; then visibility, sync subtitle and trial subtitle are applied in that order, so
     * when both subtitle rules apply the trial text wins.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void updateNavHeaderState() {
        if (!AppSettings.getInstance().isLoggedIn()) {
            Integer index = viewModel.getPromoIndex().getValue();
            updatePromo(index);
        }
        updateProfileHeader(AppSettings.getInstance().isLoggedIn());
        updateSyncState(AppSettings.getInstance().getSyncInProgress().getValue());
        updateTrialState((PurchaseFlow) viewModel.getPurchaseFlow().getValue());
    }

    /**
     * A null flag counts as logged out. Logged in shows the profile header titled with the stored
     * username above the now visible subtitle, leaving the title alone without an API key. Logged
     * out shows the promo only for A/B users with a free trial available, else the stock header.
     */
    private void updateProfileHeader(Boolean isAuth) {
        defaultHeaderView.setVisibility(View.GONE);
        if (isAuth != null && isAuth) {
            promoHeaderView.setVisibility(View.GONE);
            profileHeaderView.setVisibility(View.VISIBLE);
            if (AppSettings.getInstance().getApiKey() != null) {
                TextView title = (TextView) profileHeaderView.findViewById(R.id.title);
                title.setGravity(Gravity.BOTTOM);
                subtitleView.setVisibility(View.VISIBLE);
                title.setText(AppSettings.getInstance().getApiKey().getUsername());
            }
        } else {
            profileHeaderView.setVisibility(View.GONE);

            if (AbExperiment.isInAbExperiment() && AbExperiment.isFreeTrialAvailable()) {
                promoHeaderView.setVisibility(View.VISIBLE);
            } else {
                defaultHeaderView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The clicked view's context is cast to Activity, so the view must belong directly to an
     * activity.
     */
    private void startOnboarding(View view) {
        // 2 is the request code for the onboarding screen
        OnboardingActivity.startForResult((Activity) view.getContext(), 2);
    }

    /**
     * Only a logged-in trial user gets trial text; for anyone else the buy button is hidden. The
     * listener is cleared first so it cannot keep an earlier flow; the button is shown and rewired
     * only when billing is initialized and getPurchaseToken2 is empty, otherwise its visibility
     * stays as it was.
     */
    private void updateTrialState(PurchaseFlow state) {
        if (AppSettings.getInstance().isLoggedIn() && AppSettings.getInstance().isTrialUser()) {
            buySubscriptionButton.setOnClickListener(null);
            long tillEnd;

            if (state != null && state.isServiceInitialized()
                    && TextUtils.isEmpty(state.getPurchaseToken2())) {
                buySubscriptionButton.setVisibility(View.VISIBLE);
                // The price goes into the go-premium label only when purchaseSubscription returns
                // text; otherwise the button keeps its previous label.
                if (!TextUtils.isEmpty(state.purchaseSubscription())) {
                    buySubscriptionButton.setText(
                            Html.fromHtml(
                                    buySubscriptionButton.getContext().getString(
                                            R.string.onboarding_go_premium,
                                            state.purchaseSubscription())));
                }

                buySubscriptionButton.setOnClickListener(new BillingActionClickListener(state));
            }

            // Subtitle by days left: 10 keeps the long-trial text formatted here, 3 or 2 the
            // expiring-days text, 1 the one-day text, and 0 or below the expired text, with the
            // last sync time when stored, also hiding the buy button.
            tillEnd = TimeUtils.getSubscriptionDaysLeft();
            String text = subtitleView.getContext().getString(R.string.header_premium_subtitle_long_trial, tillEnd);
            if (tillEnd == 1) {
                text = subtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_one_day);
            } else if (tillEnd <= 0) {
                String sync = AppComponent.getInstance().getSharedPreferences().getString("last_sync_datetime", "");
                if (!TextUtils.isEmpty(sync)) {
                    text = subtitleView.getContext().getString(R.string.header_premium_subtitle_your_trial_has_expired, sync);
                } else {
                    text = subtitleView.getContext().getString(R.string.header_premium_subtitle_your_trial_has_expired_not_synced);
                }

                buySubscriptionButton.setVisibility(View.GONE);
            } else if (tillEnd > 0 && tillEnd < 4) {
                text = subtitleView.getContext().getString(R.string.header_premium_subtitle_expiring_days, tillEnd);
            }
            subtitleView.setText(Html.fromHtml(text));
            // Tapping the trial subtitle opens the premium features list, replacing any listener
            // updateSyncState attached.
            subtitleView.setOnClickListener(PremiumFeaturesClickListener.INSTANCE);
        } else {
            buySubscriptionButton.setVisibility(View.GONE);
        }

        refreshAccount();
    }

    /**
     * A null index leaves the banner unchanged. The remainder picks the banner: 4 gives 1 (SFTP),
     * 5 gives 2 (snippets), 3 gives 0 (tabs); a negative index gives a zero or negative remainder
     * and lands on the tabs banner.
     */
    private void updatePromo(Integer index) {
        if (index != null) {
            // rotate between the three promo banners
            int i = index % 3;
            switch (i) {
                case 1:
                    promoTitleView.setText(R.string.promo_sftp_title);
                    promoDescriptionView.setText(R.string.promo_sftp_description);
                    promoImageView.setActualImageResource(R.drawable.sftp_ad);
                    break;
                case 2:
                    promoTitleView.setText(R.string.promo_snippets_title);
                    promoDescriptionView.setText(R.string.promo_snippets_description);
                    promoImageView.setActualImageResource(R.drawable.snippets_ad);
                    break;
                default:
                    promoTitleView.setText(R.string.promo_tabs_title);
                    promoDescriptionView.setText(R.string.promo_tabs_description);
                    promoImageView.setActualImageResource(R.drawable.tabs_ad);
                    break;
            }
        }
    }

    /**
     * The subtitle is touched only when sync status is not hidden or the subscription has expired.
     * Sync counts as running if the observed flag or the sync_in_progress preference is true.
     * Otherwise no-sync or last-sync text is set, replaced on expiry by a message whose click
     * starts a purchase.
     */
    private void updateSyncState(Boolean isInProgress) {
        if (!AppSettings.getInstance().isSyncStatusHidden() || AppSettings.getInstance().isSubscriptionExpired()) {
            final Context context = subtitleView.getContext();
            String sync = AppComponent.getInstance().getSharedPreferences().getString("last_sync_datetime", "");
            boolean activeSync = AppComponent.getInstance().getSharedPreferences().getBoolean("sync_in_progress", false);

            if ((isInProgress != null && isInProgress) || activeSync) {
                //if sync in progress, don't show last sync datetime
                subtitleView.setText(R.string.sync_in_prog);
            } else {
                if (TextUtils.isEmpty(sync)) { // no sync yet
                    subtitleView.setText(R.string.no_sync);
                    if (AppSettings.getInstance().isSubscriptionExpired()) {
                        String text = context.getString(R.string.header_premium_subtitle_subscription_expired_not_synced);
                        subtitleView.setText(Html.fromHtml(text));
                        subtitleView.setOnClickListener(new SyncExpiredClickListener(this));
                    }
                } else {
                    subtitleView.setText(context.getString(R.string.last_sync, sync));
                    if (AppSettings.getInstance().isSubscriptionExpired()) {
                        String text = context.getString(R.string.header_premium_subtitle_subscription_expired, sync);
                        subtitleView.setText(Html.fromHtml(text));
                        subtitleView.setOnClickListener(new TrialClickListener(this));
                    }
                }
            }
        }
    }

    private void refreshAccount() {
        updateAccountLetter(AppSettings.getInstance().isLoggedIn());
    }

    static final void onPremiumFeaturesClick(View view) {
        TermiusPremiumFeaturesListActivity.start(view.getContext(), false);
    }

    /**
     * Expects a non-null flow; BillingActionClickListener is only created for one that
     * updateTrialState found initialized.
     */
    static final void performBillingAction(PurchaseFlow state, View view) {
        state.onSubscribeClick();
    }

    /**
     * Hidden first; the upper-cased first letter of the username appears only when sync status is
     * not hidden, the flag is true, the subscription has not expired, an API key exists and its
     * username is non-empty, so a username starting with 'j' shows 'J'.
     */
    private void updateAccountLetter(Boolean profileCreated) {
        accountView.setVisibility(View.GONE);
        if (!AppSettings.getInstance().isSyncStatusHidden() && profileCreated != null && profileCreated) {
            if (!AppSettings.getInstance().isSubscriptionExpired()
                    && AppSettings.getInstance().getApiKey() != null) {
                String email = AppSettings.getInstance().getApiKey().getUsername();
                if (!TextUtils.isEmpty(email)) {
                    iconTextView.setText(email.substring(0, 1).toUpperCase());
                    accountView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
