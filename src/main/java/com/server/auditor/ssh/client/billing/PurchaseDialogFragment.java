/*
 * Shows the premium purchase dialog: an expandable list of premium features, four platform icons
 * and a yearly subscribe button, with its window fitted to the screen and user actions reported to
 * analytics. onCreateView builds the views and starts observing two activity-scoped view models.
 * The purchase-flow value becomes billingManager and drives the price text, and a true
 * purchase-state value dismisses the dialog. Clicks arrive through small listener classes that
 * call back into the package-private methods here. Between onStart and onStop the fragment is
 * registered on the event bus and closes itself when a subscription restore succeeds or fails.
 */
package com.server.auditor.ssh.client.billing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.idunnololz.widgets.AnimatedExpandableListView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.NavHeaderViewModel;
import com.server.auditor.ssh.client.synchronization.SubscriptionNotRestoredEvent;
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

public class PurchaseDialogFragment extends DialogFragment {

    /**
     * Maps the clicked icon's view id to a platform label and sends it as a labeled timing with
     * zero duration; a click on any other view sends nothing.
     */
    private static class PlatformIconClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String target = null;
            switch (v.getId()) {
                case R.id.premium_android_image:
                    target = "Android";
                    break;
                case R.id.premium_desktop_image:
                    target = "Desktop";
                    break;
                case R.id.premium_ipad_image:
                    target = "iPad";
                    break;
                case R.id.premium_iphone_image:
                    target = "iPhone";
                    break;
            }

            if (target != null) {
                Analytics.getInstance().sendLabeledTiming("Purchase Dialog", "The Platform Icon Clicked", target, 0L);
            }
        }
    }

    /**
     * Feature rows in display order; toggleGroup looks up titles here by group position, so the
     * order must stay the one given to the adapter.
     */
    private ArrayList<FeatureItem> features = new ArrayList<>();
    /**
     * Set from the observed purchase flow and may be null, in which case a purchase click only
     * records analytics.
     */
    private PurchaseFlow billingManager;
    private String source = "Purchase Flow";
    private TextView descriptionView;
    private ProgressDialog progressDialog;
    /**
     * Assigned in onCreateView; trackOpenEvent and trackGoPremiumClick read it, so they rely on
     * onCreateView having run first, which holds for onStart and for clicks.
     */
    private SharedPreferences preferences;
    /**
     * Wall-clock time of the latest onStart, the base for the open and first-click timings.
     */
    private long startTimeMillis;
    /**
     * Zero until the first purchase click, then the elapsed milliseconds since start, which stops
     * the click timing from being sent again by this fragment instance.
     */
    private long clickTimeMillis = 0;

    /**
     * Clears first so that a repeated onCreateView does not append a second copy; the entries with
     * five arguments carry one extra drawable resource that the four-argument ones lack.
     */
    private void loadFeatures() {
        features.clear();
        features.add(new FeatureItem(R.drawable.ic_go_premium_sync, R.string.sync_feature, R.string.sync_feature_desc, R.string.sync_feature_desc_child, R.drawable.pro_sync_screen_framed));
        features.add(new FeatureItem(R.drawable.ic_go_premium_sftp, R.string.path_picker_feature, R.string.path_picker_feature_desc, R.string.path_picker_feature_desc_child, R.drawable.pro_sftp_screen_framed));
        features.add(new FeatureItem(R.drawable.ic_go_premium_dns, R.string.dns_feature, R.string.dns_feature_desc, R.string.dns_feature_desc_child));
        features.add(new FeatureItem(R.drawable.ic_go_premium_proxy, R.string.proxy_feature, R.string.proxy_feature_desc, R.string.proxy_feature_desc_child));
        features.add(new FeatureItem(R.drawable.ic_go_premium_snippets, R.string.snippets_feature, R.string.snippets_feature_desc, R.string.snippets_feature_desc_child));
        features.add(new FeatureItem(R.drawable.ic_go_premium_terminal_tabs, R.string.tabs_feature, R.string.tabs_feature_desc, R.string.tabs_feature_desc_child, R.drawable.pro_tabs_screen_framed));
        features.add(new FeatureItem(R.drawable.ic_password_paste_premium, R.string.paste_password_feature, R.string.paste_password_feature_desc, R.string.paste_password_feature_desc_child));
        features.add(new FeatureItem(R.drawable.ic_go_premium_ac, R.string.autocomplete_feature, R.string.autocomplete_feature_desc, R.string.autocomplete_feature_desc_child));
        features.add(new FeatureItem(R.drawable.ic_go_premium_aws_do, R.string.iaas_feature, R.string.iaas_desc, R.string.iaas_desc_child));
        features.add(new FeatureItem(R.drawable.ic_go_premium_agent_forwarding, R.string.ssh_agent_forwarding, R.string.ssh_agent_forwarding_desc, R.string.ssh_agent_forwarding_desc_child));
        features.add(new FeatureItem(R.drawable.ic_env_var_premium, R.string.env_variables_premium, R.string.env_variables_premium_desc, R.string.env_variables_premium_desc_child));
        features.add(new FeatureItem(R.drawable.ic_go_premium_chain, R.string.chaining_hosts, R.string.chaining_hosts_desc, R.string.chaining_hosts_desc_child));
        features.add(new FeatureItem(R.drawable.ic_go_premium_touch_id, R.string.fingerprint_feature, R.string.fingerprint_feature_desc, R.string.fingerprint_feature_desc_child));
        features.add(new FeatureItem(R.drawable.ic_go_premium_lockpattern, R.string.lock_feature, R.string.lock_feature_desc, R.string.lock_feature_desc_child, R.drawable.pro_lock_screen_framed));
        features.add(new FeatureItem(R.drawable.ic_go_premium_widget, R.string.widget_feature, R.string.widget_feature_desc, R.string.widget_feature_desc_child, R.drawable.pro_widget_screen_framed));
        features.add(new FeatureItem(R.drawable.ic_go_premium_desktop_export, R.string.export_feature, R.string.export_feature_desc, R.string.export_feature_desc_child));
    }

    /**
     * Waits for the first layout pass, when the list's width and right edge are known, then puts
     * the group indicator 50 dp left of the right edge and sets the dialog window to its laid-out
     * decor size. Example: right edge 1000 px at density 2 gives bounds starting at 1000 - 100 =
     * 900. The listener removes itself after one run, so later layouts leave the bounds alone.
     */
    private void adjustIndicatorBounds(final AnimatedExpandableListView listView) {
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // dpToPx needs the fragment's resources, which are not available once the fragment
                // is detached, so the indicator is left unchanged then.
                if (isAdded()) {
                    if (Build.VERSION.SDK_INT < 18) {
                        // use deprecated API to fix right margin
                        listView.setIndicatorBounds(listView.getRight() - dpToPx(50), listView.getWidth());
                    } else {
                        // use new API to fix right margin
                        listView.setIndicatorBoundsRelative(listView.getRight() - dpToPx(50), listView.getWidth());
                    }

                }

                // Applies the decor view's size as measured after this first layout to the window.
                int width = getDialog().getWindow().getDecorView().getWidth();
                int height = getDialog().getWindow().getDecorView().getHeight();
                getDialog().getWindow().setLayout(width, height);

                ViewTreeObserver observer = listView.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists only from API 16; older releases use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= 16) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Sends the time from the last recorded resume to this dialog's start, at most once: the flag
     * is cleared only after a send, so when no resume time is stored the event is tried again on
     * the next start. With the flag absent, the default false means nothing is sent.
     */
    private void trackOpenEvent() {
        if (preferences.getBoolean("should_send_purchase_dialog_open_event", false)) {
            Long lastResumeTimeMills = NetworkUtils.getLastResumeTime(getActivity());
            if (lastResumeTimeMills != null) {
                long delta = startTimeMillis - lastResumeTimeMills;
                Analytics.getInstance().sendBucketedTiming("Purchase Dialog", "Time Before Opened First Time", delta);
                preferences.edit().putBoolean("should_send_purchase_dialog_open_event", false).apply();
            }
        }
    }

    /**
     * descriptionView is bound before the observers are added because showPrice, reached through
     * the billing observer, writes to it. Both view models are scoped to the activity, so values
     * posted elsewhere in that activity reach this dialog, and observing with this fragment as
     * owner ties delivery to its lifecycle.
     */
    private void bindViews(View parent) {
        descriptionView = (TextView) parent.findViewById(R.id.tvGoPremiumDescr);

        NavHeaderViewModel navigationModel = ViewModelProviders.of(getActivity())
                .get(NavHeaderViewModel.class);
        navigationModel.getPurchaseFlow().observe(this, new BillingObserver(PurchaseDialogFragment.this));
        BillingStateViewModel dismissModel = ViewModelProviders.of(getActivity())
                .get(BillingStateViewModel.class);
        dismissModel.getPurchaseState().observe(this, new DismissObserver(PurchaseDialogFragment.this));
    }

    /**
     * Assigns the billing manager.
     */
    private void setBilling(PurchaseFlow manager) {
        // A null value clears billingManager and leaves the current description text as it is.
        billingManager = manager;
        if (manager != null) {
            manager.getProductId();
            showPrice(manager);
        }
    }

    /**
     * Fits the dialog to the visible screen: the width is the smaller of the preferred width and
     * the screen width. The preferred height is used only when it is non-zero and below the screen
     * height minus the status bar; otherwise the height is that space less 10 dp. Example at
     * density 3 on a 1080x1920 screen with a 72 px status bar: the space is 1848, so a preferred
     * height of 1500 stays 1500, while 2000 gives 1848 - 30 = 1818.
     */
    private void resizeDialog() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The top of the visible window frame serves as the status bar height.
        int statusBarHeight = rect.top;
        float density  = displaymetrics.density;
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels - statusBarHeight;
        // preferred dialog size from resources
        int defaultWidth = (int) getResources().getDimension(R.dimen.purchase_dialog_width);
        int defaultHeight = (int) getResources().getDimension(R.dimen.purchase_dialog_height);
        // final indicators for dialog width and height
        width = defaultWidth < width ? defaultWidth : width;

        // if the preferred height doesn't fit or is zero, fill the available height instead
        height = defaultHeight < height && defaultHeight != 0 ? defaultHeight : (int) (height - 10f * density);
        Dialog dialog = getDialog();

        // getDialog returns null when no dialog is shown for this fragment, and resizing is
        // skipped then.
        if (dialog != null) {
            dialog.getWindow().setLayout(width, height);
        }
    }

    private void bindYearlyButton(View parent) {

        View buttonView = parent.findViewById(R.id.buttonYearly);
        buttonView.setOnClickListener(new YearlyClickListener(PurchaseDialogFragment.this));
    }

    /**
     * The string returned by purchaseSubscription is shown as the price; when it is null or empty,
     * the description keeps the text it already has.
     */
    private void showPrice(PurchaseFlow manager) {

        String price = manager.purchaseSubscription();
        if (!TextUtils.isEmpty(price)) {
            descriptionView.setText(Html.fromHtml(getString(R.string.go_premius_dest_wtih_price, price)));
        }
    }

    /**
     * Records two timings: time since the dialog started, once per fragment instance, and time
     * since first install, once per installation through a preference flag. Example: on the first
     * click ever, three days after install, 259,200,000 ms is sent.
     */
    private void trackGoPremiumClick() {
        if (clickTimeMillis == 0) {
            clickTimeMillis = System.currentTimeMillis() - startTimeMillis;
            Analytics.getInstance().sendBucketedTiming("Purchase Dialog", "Time Before Clicked \u201cGo Premium\u201d", clickTimeMillis);
        }

        try {
            long installTime = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).firstInstallTime;
            boolean goPremiumWasUsed = preferences.getBoolean("go_premium_was_used", false);
            // A zero install time sends nothing and leaves the flag unset, so a later click can
            // still send the first-time event.
            if (!goPremiumWasUsed && installTime != 0) {
                long sinceInstallMillis = System.currentTimeMillis() - installTime;
                Analytics.getInstance().sendBucketedTiming("Purchase Dialog", "Time Before Clicked \u201cGo Premium\u201d First Time", sinceInstallMillis);
                preferences.edit().putBoolean("go_premium_was_used", true).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; e.g. 3 dp at density 1.5 is
     * 4.5, plus 0.5 gives 5.
     */
    public int dpToPx(float dp) {
        return (int) ((dp * getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Analytics are recorded even before a billing manager arrives; the subscribe flow starts only
     * once billingManager is set.
     */
    final void onPurchaseClicked(View view) {
        trackGoPremiumClick();
        if (billingManager != null) {
            billingManager.onSubscribeClick();
        }
    }

    final void onBillingChanged(PurchaseFlow oldValue) {
        setBilling(oldValue);
    }

    /**
     * A null or false value leaves the dialog open.
     */
    final void onDismissChanged(Boolean oldValue) {
        if (oldValue != null && oldValue) {
            dismiss();
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Only expansions are reported, labelled with the feature's title string. Returning true marks
     * the click as handled, so the list does not toggle the group a second time without animation.
     */
    final boolean toggleGroup(AnimatedExpandableListView listView, ExpandableListView parent, View v, int groupPosition, long id) {

        if (listView.isGroupExpanded(groupPosition)) {
            listView.collapseGroupWithAnimation(groupPosition);
        } else {
            listView.expandGroupWithAnimation(groupPosition);
            Analytics.getInstance().sendLabeledTiming("Purchase Dialog", "Item Expanded", getString(features.get(groupPosition).getTitleResId()), 0L);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The available screen size can change with the configuration, e.g. on rotation, so the
        // dialog is fitted again.
        resizeDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().sendScreenName("Purchase Dialog");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so the no-title request
        // comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;
        super.onCreateView(inflater, container, savedInstanceState);

        loadFeatures();

        // Inflated without a parent; the returned view becomes the dialog's content.
        View rootView = inflater.inflate(R.layout.in_app_billing_fragment_old, null);

        AnimatedExpandableListView allFeaturesList = (AnimatedExpandableListView) rootView.findViewById(R.id.in_app_billing_listView);

        // The footer is added as a list footer view; it is not a group, so group positions still
        // index features.
        LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.footer_go_premium_list, null);

        allFeaturesList.addFooterView(footer);

        allFeaturesList.setAdapter(new ProFeaturesAdapter(getActivity(), features));

        allFeaturesList.setOnGroupClickListener(new GroupClickListener(PurchaseDialogFragment.this, allFeaturesList));

        bindViews(rootView);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        adjustIndicatorBounds(allFeaturesList);

        PlatformIconClickListener platformIconClickListener = new PlatformIconClickListener();
        rootView.findViewById(R.id.premium_android_image).setOnClickListener(platformIconClickListener);
        rootView.findViewById(R.id.premium_desktop_image).setOnClickListener(platformIconClickListener);
        rootView.findViewById(R.id.premium_ipad_image).setOnClickListener(platformIconClickListener);
        rootView.findViewById(R.id.premium_iphone_image).setOnClickListener(platformIconClickListener);

        bindYearlyButton(rootView);
        return rootView;
    }

    @Override
    public void onDismiss (DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also closes the progress dialog if one is showing, so it does not stay on screen after
        // this dialog.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        dismiss();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog window exists by onResume, so its size is applied here as well as on
        // configuration changes.
        resizeDialog();
    }

    @Override
    public void onStart(){
        super.onStart();
        // The start time is taken before trackOpenEvent, which measures from it.
        startTimeMillis = System.currentTimeMillis();
        trackOpenEvent();
        // Matched by the unregister in onStop, so restore events reach this dialog only while it
        // is started.
        EventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void onSubscriptionUpdated(SubscriptionNotRestoredEvent event) {
        // Acts only while the lifecycle is at least STARTED; otherwise the event is ignored and
        // the dialog stays open with no toast.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            Toast.makeText(getContext(), R.string.subscription_not_restored, Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    @Subscribe
    public void onSubscriptionUpdated(SubscriptionRestoredEvent event) {
        // A successful restore closes the dialog without a message.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            dismiss();
        }
    }
}
