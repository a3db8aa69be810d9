/*
 * Drives the account screen: it inflates and wires the profile layout, shows the last sync time
 * and subscription progress, and routes clicks to sync, reload, cloud import, password, username,
 * email verification and logout actions. LiveData sources for billing flow, purchase state,
 * premium status, sync-in-progress and user info are observed with this fragment as lifecycle
 * owner. Most of them end in refreshSubscriptionInfo or showSyncTime. Small listener and observer
 * classes keep a reference to the fragment and forward to its package-private handlers. The
 * fragment registers with the sync helper in onResume and unregisters in onPause, so service
 * results reach onServiceCallback while it is resumed. A username change keeps pendingUsername so
 * that a two-factor retry can resend it.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.app.changepassword.LogoutHelper;
import com.server.auditor.ssh.client.billing.BillingStateViewModel;
import com.server.auditor.ssh.client.billing.PurchaseFlow;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.fragments.layout.BaseScrollFragment;
import com.server.auditor.ssh.client.fragments.layout.QuickConnectLayouts;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorController;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.UserProfile2faLayout;
import com.server.auditor.ssh.client.utils.EmailUtils;
import com.server.auditor.ssh.client.utils.TimeUtils;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.dialogs.ConnectionsWarningDialog;
import com.server.auditor.ssh.client.utils.dialogs.LoginProgressDialog;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.ChangeUserNameErrorModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;

import java.text.ParseException;

public class UserProfileFragment extends BaseScrollFragment implements
        SelectionActionListener,
        SyncCallbackResultReceiver {

    /**
     * Request code shared by both cloud-import launches; onActivityResult matches it before
     * showing the import result message.
     */
    private static final int IAAS_IMPORT_REQUEST_CODE = 457;
    private TextView syncTimeText;
    private UserProfile2faLayout user2faLayout;
    /**
     * Obtained from the activity scope in onCreate, so its billing LiveData is shared with the
     * host activity.
     */
    private UserProfileActivity.UserProfileViewModel profileViewModel;
    private ProgressBar subscriptionProgressBar;
    private TextView remainingTimeText;
    private Button buySubscriptionButton;
    private TextView premiumTitleText;
    /**
     * Read when the fragment is constructed; supplies the last sync time and the subscription
     * timestamps used below.
     */
    private SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
    private TextView reloadButton;
    /**
     * Created in onCreateView, before onResume registers for the service callbacks that use it.
     */
    private TwoFactorController twoFactorController;
    /**
     * Created only when a username change is submitted and null until then, so onServiceCallback
     * checks it before dismissing.
     */
    private LoginProgressDialog loadingDialog;
    /**
     * Trimmed username from the last submitted change. It is reused for the two-factor retry and
     * written into the API key on success.
     */
    private String pendingUsername;

    public UserProfileFragment() {
    }

    /**
     * Tints the subscription bar red when fewer than 4 days remain, so 3 gives red and 4 gives the
     * accent color. Lollipop and newer use a progress tint list. Older versions apply an SRC_IN
     * color filter to the progress drawable instead.
     */
    private void updateProgressBarColor(long daysLeft) {
        int red = ContextCompat
                .getColor(subscriptionProgressBar.getContext(), R.color.termius_red_accent);
        int color = ContextCompat
                .getColor(subscriptionProgressBar.getContext(), R.color.accent);

        if (daysLeft < 4) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                subscriptionProgressBar.setProgressTintList(ColorStateList.valueOf(red));
            } else {
                subscriptionProgressBar.getProgressDrawable().setColorFilter(
                        red,
                        android.graphics.PorterDuff.Mode.SRC_IN);
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                subscriptionProgressBar.setProgressTintList(ColorStateList.valueOf(color));
            } else {
                subscriptionProgressBar.getProgressDrawable().setColorFilter(
                        color,
                        android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Show username change alert dialog
     */
    private void showChangeUsernameDialog(LayoutInflater inflater) {

        Analytics.getInstance().sendLabeledTiming("Account", "Item Clicked",
                "Change username button", 0);

        // The dialog is built with null button listeners; the positive button gets its own
        // listener after show() below.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LinearLayout layout = (LinearLayout) inflater
                .inflate(R.layout.edit_text_dialog, null);
        final MaterialEditText editText = (MaterialEditText) layout
                .findViewById(R.id.editTextDialog);

        TextView description = (TextView) layout.findViewById(R.id.description);
        description.setText(R.string.change_username_messsage);
        description.setVisibility(View.VISIBLE);

        // Prefills the current username and selects it, so typing replaces it; this is skipped
        // when no API key is stored.
        if (AppSettings.getInstance().getApiKey() != null) {
            editText.setText(AppSettings.getInstance().getApiKey().getUsername());
            editText.requestFocus();
            editText.selectAll();
        }
        editText.setHint(R.string.change_user_dialog_text_hint);
        final MaterialEditTextValidator validator = new MaterialEditTextValidator(editText);
        final AlertDialog alertDialog = builder
                .setTitle(R.string.change_user_dialog_title)
                .setView(layout)
                .setPositiveButton(
                        com.server.auditor.ssh.client.R.string.ok, null)
                .setNegativeButton(
                        com.server.auditor.ssh.client.R.string.cancel,
                        null).create();
        // Asks for the soft keyboard when the dialog opens; getWindow can return null, hence the
        // check.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        alertDialog.show();

        // AlertDialog creates its buttons only in show(), so the listener is attached afterwards.
        // Replacing the button's listener this way keeps the dialog open when validation fails;
        // onUsernameDialogConfirmed dismisses it only on success.
        Button button = alertDialog
                .getButton(DialogInterface.BUTTON_POSITIVE);

        button.setOnClickListener(new UsernameDialogClickListener(this, validator, editText, alertDialog));
    }
    private void requestUsernameChange(ChangeUsernameModel username){
        AppComponent.getInstance().getSyncServiceHelper().requestChangeUsername(username);
    }

    /**
     * When offline, shows a toast and returns false without running the validator. Otherwise the
     * field is checked against EmailFormatCondition, with error_incorrect_format as the message
     * resource.
     */
    private boolean validateUsername(MaterialEditTextValidator validator) {
        boolean isValid = false;
        if (!isInternetAvailable()) {
            Toast.makeText(getActivity(), R.string.toast_internet_available,
                    Toast.LENGTH_SHORT).show();

        } else {
            isValid = validator.validateResource(R.string.error_incorrect_format, EmailFormatCondition.INSTANCE);
        }

        return isValid;
    }

    /**
     * Rejects null or empty input before EmailUtils is consulted.
     */
    static final boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && EmailUtils.isValidEmail(target);
    }

    /**
     * Called from onCreateView and again from refreshData, so the verified label and the listeners
     * are rebuilt each time. A verified email disables the layout, and a disabled view does not
     * deliver clicks to its listener.
     */
    private void bindAccountActions(final LayoutInflater inflater, View rootView) {

        final View verifyEmailLayout = rootView.findViewById(R.id.verifyEmailLayout);
        final TextView verifyEmailText = (TextView) rootView.findViewById(R.id.verifyEmail);

        if (AppSettings.getInstance().isEmailVerified()) {
            verifyEmailText.setText(R.string.verified);
            verifyEmailLayout.setEnabled(false);
        } else {
            verifyEmailText.setText(R.string.not_verified);
            verifyEmailLayout.setEnabled(true);
        }

        verifyEmailLayout.setOnClickListener(new VerifyEmailClickListener(this));

        TextView changeUsernameButton = (TextView) rootView.findViewById(R.id.buttonChangeUsername);

        changeUsernameButton.setOnClickListener(new ChangeUsernameClickListener(this, inflater));
    }

    private void reloadData(boolean resetValues) {
        AppComponent.getInstance().getSyncServiceHelper().reloadAllData(resetValues);
    }

    /**
     * Sets the enabled state and the text color together: primary text when enabled, the flat
     * disabled color otherwise.
     */
    private void setReloadButtonEnabled(boolean enabled) {
        reloadButton.setEnabled(enabled);
        if (enabled)
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
        else
            reloadButton.setTextColor(ContextCompat.getColor(getContext(), R.color.flat_disabled_text));
    }

    /**
     * Seeds the shared sync-in-progress LiveData with true only when the stored last-sync value
     * equals the localized sync_in_prog string, and with false in every other case.
     */
    private void checkSyncInProgress() {
        String syncText = getString(R.string.sync_in_prog);
        String syncDateTime = preferences.getString("last_sync_datetime", "");
        AppSettings.getInstance().getSyncInProgress().setValue(syncDateTime.equals(syncText));
    }

    /**
     * Reload is disabled first and re-enabled only in the last branch, when a sync time is stored
     * and no sync is running. A null flag counts as not syncing. For example, false with no stored
     * time shows no_sync and leaves reload disabled.
     */
    private void showSyncTime(Boolean syncing) {
        String syncDateTime = preferences.getString("last_sync_datetime", "");
        setReloadButtonEnabled(false);
        if (syncing != null && syncing) {
            syncTimeText.setText(R.string.sync_in_prog);
        } else if (TextUtils.isEmpty(syncDateTime)) {
            syncTimeText.setText(R.string.no_sync);
        } else {
            syncTimeText.setText(String.format(getString(R.string.last_sync),
                    TimeUtils.formatSyncTime(syncDateTime)));
            setReloadButtonEnabled(true);
        }
    }

    /**
     * Sets the HTML price text only when the billing flow exists and reports a non-empty
     * subscription string. Otherwise the button keeps its current text, but it is shown in every
     * case.
     */
    private void showPremiumUpgradeButton() {
        PurchaseFlow purchaseFlow = profileViewModel.getBillingManagerData().getValue();
        if (purchaseFlow != null) {
            if (!TextUtils.isEmpty(purchaseFlow.purchaseSubscription())) {
                buySubscriptionButton.setText(Html.fromHtml(getString(R.string.onboarding_go_premium,
                        purchaseFlow.purchaseSubscription())));
            }
        }
        buySubscriptionButton.setVisibility(View.VISIBLE);
        buySubscriptionButton.setOnClickListener(new BuySubscriptionClickListener(this));
    }

    private void hideBuyButton() {
        buySubscriptionButton.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the subscription section from AppSettings and TimeUtils. The buy button is hidden
     * first and shown again only for trial or non-premium users, or once the subscription has
     * expired. The click listeners are reattached on every call.
     */
    private void refreshSubscriptionInfo() {

        long daysLeft = TimeUtils.getSubscriptionDaysLeft();

        hideBuyButton();
        // Only a paid, non-trial premium user gets the subscription title and no upgrade button.
        if (!AppSettings.getInstance().isTrialUser() && AppSettings.getInstance().isPremium()) {
            premiumTitleText.setText(R.string.premium_subscription_section_title);
        } else {
            premiumTitleText.setText(R.string.premium_trial_section_title);
            showPremiumUpgradeButton();
        }

        if (daysLeft >= 0) {


            // One more than the remaining hours, so a value of 1 means no whole hour is left.
            long hoursLeft = 1 + TimeUtils.getSubscriptionHoursLeft();

            // The default message counts hours; cancelled subscriptions use the expiry wording and
            // active ones use the renewal wording.
            String message = AppSettings.getInstance().isSubscriptionCancelled()
                    ? getString(R.string.hours_before_expiry,
                    TimeUtils.getSubscriptionHoursLeft())
                    : getString(R.string.hours_before_renewal,
                    TimeUtils.getSubscriptionHoursLeft());

            // Uses the singular one-hour wording when the remaining whole hours are zero.
            if (hoursLeft == 1) {
                message =
                        AppSettings.getInstance().isSubscriptionCancelled() ?
                                getString(R.string.one_hour_before_expiry)
                                : getString(R.string.one_hour_before_renewal);


            }

            // More than one day left overrides the hour text. For example, daysLeft 5 gives the
            // days message with 5, while daysLeft 0 or 1 keeps an hour message.
            if (daysLeft > 1) {
                message =
                        AppSettings.getInstance().isSubscriptionCancelled() ?
                                String.format(getString(R.string.days_before_expiry)
                                ,daysLeft)
                                : String.format(getString(R.string.days_before_renewal)
                                        ,daysLeft);
            }

            // The bar becomes determinate on a 0–100 scale filled from getSubscriptionProgress;
            // only cancelled subscriptions get the red or accent tint.
            subscriptionProgressBar.setIndeterminate(false);
            subscriptionProgressBar.setMax(100);
            subscriptionProgressBar.setProgress(getSubscriptionProgress());
            if (AppSettings.getInstance().isSubscriptionCancelled()) {
                updateProgressBarColor(daysLeft);
            }

            remainingTimeText.setVisibility(View.VISIBLE);
            remainingTimeText.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text));
            remainingTimeText.setText(message);
        } else if (daysLeft < 0) {
            remainingTimeText.setTextColor(Color.RED);
            remainingTimeText.setText(R.string.expired);
            subscriptionProgressBar.setIndeterminate(false);
            showPremiumUpgradeButton();
        } else {
            remainingTimeText.setVisibility(View.INVISIBLE);
            subscriptionProgressBar.setIndeterminate(true);
        }
        subscriptionProgressBar.setOnClickListener(new ProgressBarClickListener(this));
        remainingTimeText.setOnClickListener(new RenewalTimeClickListener(this));

    }

    /**
     * Returns the remaining share of the subscription period as a percentage. Elapsed is now −
     * updated and remaining is validUntil − now, so result is the whole period. For example,
     * updated 10 days ago with 30 days left gives 30 × 100 / 40 = 75. A missing update time, or a
     * ParseException that is logged, gives 100.
     */
    private int getSubscriptionProgress() {
        String validUntil = preferences.getString("SA_SUB_VALID", "");
        String dateUpdated = preferences.getString("SA_UPD_AT_TIME", "");
        try {
            if (!TextUtils.isEmpty(dateUpdated)) {
                long currentTime = System.currentTimeMillis();
                long dateUpdatedInLong = currentTime - TimeUtils.parseIsoUtcMillis(dateUpdated);
                long validUntilInLong = (TimeUtils.parseIsoUtcMillis(validUntil) - currentTime);
                long result = validUntilInLong + dateUpdatedInLong;
                // result − elapsed equals remaining, so the bar drops to 0 once the end date has
                // passed.
                return (result - dateUpdatedInLong) > 0 ? (int) ((validUntilInLong * 100.0F) / result) : 0;
            }
        } catch (ParseException e) {
            Crashlytics.logException(e);
        }
        return 100;
    }

    /**
     * Both buttons share one listener, and onLogoutConfirmed tells them apart by the button id.
     * The analytics event is sent whether or not the user confirms.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ConnectionsWarningDialog alertDialogBuilder = new ConnectionsWarningDialog(builder);
        DialogInterface.OnClickListener clickListener =
                new LogoutDialogClickListener(this);

        Dialog dialog = alertDialogBuilder.getBuilder()
                .setPositiveButton(com.server.auditor.ssh.client.R
                                .string.ok, clickListener)
                .setNegativeButton(com.server.auditor.ssh.client.R
                        .string.cancel, clickListener).create();

        dialog.show();

        Analytics.getInstance().sendLabeledTiming("Account", "Item Clicked",
                "Logout", 0);
    }

    private void openChangePassword() {
        Analytics.getInstance().sendLabeledTiming("Account", "Item Clicked",
                "Change password button", 0);
        startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
    }

    private void bindPremiumTitle(View view) {
        premiumTitleText = (TextView) view.findViewById(R.id.premium_title);
    }

    /**
     * Acts only when the sync flag is explicitly false; a null or true value ignores the click.
     * Non-premium users are sent to the subscription screen instead of syncing.
     */
    private void startFullSyncOrUpgrade() {
        Analytics.getInstance().sendLabeledTiming("Account", "Item Clicked",
                "Sync Button", 0);

        LiveData<Boolean> syncInProgress = AppSettings.getInstance().getSyncInProgress();

        if (syncInProgress.getValue() != null && !syncInProgress.getValue()) {
            if (AppSettings.getInstance().isPremium()) {
                AppComponent.getInstance().getSyncServiceHelper().startFullSync();

            } else {
                openSubscriptionScreen();
            }
        }
    }
    private void bind2faLayout(View view){
        user2faLayout = (UserProfile2faLayout) view.findViewById(R.id.user_2fa_layout_item);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing drawer activity forward and finishes the
     * activities above it; action_open_pro is carried as the intent action.
     */
    private void openSubscriptionScreen() {
        Intent intent = new Intent(getActivity(), SshNavigationDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("action_open_pro");
        startActivity(intent);
    }

    private void bindReloadButton(View view) {
        reloadButton = (TextView) view.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new ReloadButtonClickListener(this));
    }

    /**
     * Both cloud imports use the same request code and differ only in the intent action, so
     * onActivityResult handles their results alike.
     */
    private void openAwsImport() {
        Intent intent = new Intent(getContext(), CloudServersActivity.class);
        intent.setAction("action_aws");
        startActivityForResult(intent, IAAS_IMPORT_REQUEST_CODE);
    }

    private void bindLogoutButton(View rootView) {
        TextView logoutButton = (TextView) rootView.findViewById(R.id.buttonLogout);
        logoutButton.setOnClickListener(new LogoutButtonClickListener(this));
    }

    private void openDigitalOceanImport() {
        Intent intent = new Intent(getContext(), CloudServersActivity.class);
        intent.setAction("action_do");
        startActivityForResult(intent, IAAS_IMPORT_REQUEST_CODE);
    }

    /**
     * The button is visible and clickable only for premium users; refreshData calls this again, so
     * visibility follows premium changes.
     */
    private void bindChangePasswordButton(View rootView) {

        TextView button = (TextView) rootView.findViewById(R.id.buttonChangePassword);
        if (AppSettings.getInstance().isPremium()) {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new ChangePasswordButtonClickListener(this));
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Three cases. Non-premium users go to the subscription screen. Premium users whose identity
     * is not synced get a confirmation dialog with a checkbox. All other users reload at once,
     * without resetting values.
     */
    private void onReloadClicked() {
        Analytics.getInstance().sendLabeledTiming("Account",
                "Item Clicked", "Reload data", 0);
        if (!AppSettings.getInstance().isPremium()) {
            openSubscriptionScreen();
        } else if (!SyncServiceHelper.isIdentitySynced()) {
            View checkBoxView = View.inflate(getContext(), R.layout.reload_dialog_layout, null);
            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            ConnectionsWarningDialog connectionsWarningDialog =
                    new ConnectionsWarningDialog(alertDialogBuilder);
            DialogInterface.OnClickListener clickListener = new ReloadDialogClickListener(this, checkBox);
            connectionsWarningDialog.setView(checkBoxView).setPositiveButton
                    (R.string.ok, clickListener).setNegativeButton
                    (R.string.cancel, clickListener).create().show();
        } else {
            reloadData(false);
        }
    }
    /**
     * Does nothing until the billing LiveData holds a value.
     */
    private void startBillingFlow(View billingView) {
        LiveData<PurchaseFlow> billingFlow = profileViewModel.getBillingManagerData();
        if (billingFlow.getValue() != null) {
            billingFlow.getValue().onSubscribeClick();
        }
    }
    private void trackProgressBarClick(View progressView) {
        Analytics.getInstance().sendLabeledTiming("Account", "Item Clicked",
                "Progress bar", 0);
    }
    private void trackRenewalTimeClick(View timeView) {
        Analytics.getInstance().sendLabeledTiming("Account", "Item Clicked",
                "Time before renewal", 0);
    }

    private void bindSyncLayout(View rootView) {
        View syncView = rootView.findViewById(R.id.syncLinLay);
        syncView.setOnClickListener(new SyncClickListener(this));
    }

    /**
     * Observing with the fragment as owner delivers the current flag to SyncStateObserver once the
     * fragment starts, and that paints syncTimeText.
     */
    private void bindSyncTimeView(View rootView) {
        syncTimeText = (TextView) rootView.findViewById(R.id.syncTimeTextView);
        AppSettings.getInstance().getSyncInProgress().observe(this, new SyncStateObserver(this));
    }

    private void bindAwsImport(View rootView) {
        View awsImportView = rootView.findViewById(R.id.importAWSLinLay);
        awsImportView.setOnClickListener(new AwsImportClickListener(this));
    }

    private void bindDigitalOceanImport(View rootView) {
        View dioImportView = rootView.findViewById(R.id.importDigitalOceanLinLay);
        dioImportView.setOnClickListener(new DigitalOceanImportClickListener(this));
    }

    /**
     * The 2FA layout is null before onCreateView, so the subscription refresh is also skipped
     * then. Subscription and account views are rebuilt only while the fragment is visible. The
     * change-password button is rebound whenever a view exists.
     */
    public void refreshData() {
        if (user2faLayout != null) {
            user2faLayout.refresh();
            if (isVisible()) {
                refreshSubscriptionInfo();
            }
        }
        if (getView() != null){
            bindChangePasswordButton(getView());
            if (isVisible()) {
                bindAccountActions(LayoutInflater.from(getView().getContext()), getView());
            }
        }
    }

    /**
     * Logout and finishing the activity happen only for the positive button; the dialog is closed
     * for either button.
     */
    final void onLogoutConfirmed(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            LogoutHelper.logout(getActivity());
            getActivity().finish();
        }
        dialog.cancel();
        dialog.dismiss();
    }

    final void onChangeUsernameClicked(LayoutInflater inflater, View v) {
        showChangeUsernameDialog(inflater);
    }

    /**
     * On OK with the box checked: key and password sync is turned on, the settings are pushed,
     * tables are marked as update-failed, and the reload runs with reset true. On OK unchecked,
     * the reload runs with reset false. Cancel only closes the dialog.
     */
    final void onReloadConfirmed(CheckBox checkBox, DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            if (checkBox.isChecked()) {
                preferences.edit().putBoolean("use_sync_keys_and_passwords", true).apply();
                final SASettings model = new SASettings(getContext());
                AppComponent.getInstance().getSyncServiceHelper().putSettings(model);
                AppComponent.getInstance().getDatabaseHelper()
                        .markTableAsUpdateFailed();
            }
            reloadData(checkBox.isChecked());
        }
        dialog.cancel();
        dialog.dismiss();
    }

    final void onBillingStateChanged(PurchaseFlow result) {
        refreshSubscriptionInfo();
    }

    /**
     * Runs from the positive button, and an invalid or offline attempt leaves the dialog open. On
     * success the trimmed name goes into pendingUsername, and a progress dialog stays up until
     * onServiceCallback dismisses it.
     */
    final void onUsernameDialogConfirmed(MaterialEditTextValidator validator, MaterialEditText editText, AlertDialog alertDialog, View v) {
        if (validateUsername(validator)) {
            pendingUsername = editText.getText().toString().trim();
            loadingDialog = new LoginProgressDialog(
                    getActivity(), "Loading… Please wait.");
            loadingDialog.show();
            requestUsernameChange(new ChangeUsernameModel(pendingUsername));
            alertDialog.dismiss();
        }
    }

    final void onPremiumStateChanged(Boolean isPremium) {
        refreshSubscriptionInfo();
    }

    /**
     * On success, writes pendingUsername into the stored API key and persists it through the
     * shared preferences editor; either outcome shows a long toast.
     */
    public void onUsernameChangeResult(boolean isSuccess){
        if (isSuccess) {
            AppSettings.getInstance().getApiKey().setUsername(pendingUsername);
            SharedPreferences sharedPreferences = AppComponent.getInstance().getSharedPreferences();
            AppSettings.getInstance().getApiKey().saveToPreferences(
                    sharedPreferences.edit()).apply();
            Toast.makeText(getActivity(),
                    getString(R.string.username_change_succes), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.username_change_fail), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * These three views must be bound before any subscription refresh, which writes to them.
     */
    public void bindViews(View root) {
        buySubscriptionButton = (Button) root.findViewById(R.id.buy_subscription);
        subscriptionProgressBar = (ProgressBar) root.findViewById(R.id.progressBarSubscript);
        remainingTimeText = (TextView) root.findViewById(R.id.textViewToday);
    }

    /**
     * Refreshes only on true; false or null leaves the section as it is.
     */
    final void onSubscriptionStatusChanged(Boolean isSubscribed) {
        if (isSubscribed != null && isSubscribed) {
            refreshSubscriptionInfo();
        }
    }

    final void onUserInfoChanged(String info) {
        refreshSubscriptionInfo();
    }

    /**
     * True only when an active network exists and reports itself connected. It needs an attached
     * activity to reach the connectivity service.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public int getTitleResId() {
        return R.string.user_info_title;
    }

    /**
     * The clicked view is disabled for 10 000 ms and re-enabled by a Handler on the calling
     * thread's looper, whether or not the user confirms. Only Yes asks the sync helper to send the
     * verification email.
     */
    final void onVerifyEmailClicked(final View v) {
        v.setEnabled(false);

        //Set delay 10 seconds before the next possible verification email
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 10000);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.email_verification)
                .setMessage(R.string.send_email_dialog_message)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                AppComponent.getInstance().getSyncServiceHelper().requestVerifyEmail();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    final void onSyncTimeChanged(Boolean isSyncInProgress) {
        showSyncTime(isSyncInProgress);
    }

    final void onDigitalOceanImportClicked(View v) {
        if (AppSettings.getInstance().isPremium()) {
            openDigitalOceanImport();
        } else {
            openSubscriptionScreen();
        }
    }

    final void onAwsImportClicked(View v) {
        if (AppSettings.getInstance().isPremium()) {
            openAwsImport();
        } else {
            openSubscriptionScreen();
        }
    }

    final void onSyncClicked(View v) {
        startFullSyncOrUpgrade();
    }

    final void onChangePasswordClicked(View v) {
        openChangePassword();
    }

    final void onLogoutClicked(View v) {
        showLogoutDialog();
    }

    final void onReloadButtonClicked(View v) {
        LiveData<Boolean> syncInProgress = AppSettings.getInstance().getSyncInProgress();
        // Here a null flag counts as idle; the click is ignored only while a sync is reported as
        // running.
        if (syncInProgress.getValue() == null || !syncInProgress.getValue()) {
            onReloadClicked();
        }
    }

    final void onBuyPremiumClicked(View v) {
        startBillingFlow(v);
    }

    final void onRenewalTimeClicked(View v) {
        trackRenewalTimeClick(v);
    }

    final void onProgressBarClicked(View v) {
        trackProgressBarClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only successful results of the cloud import request; the message extra is shown
        // in a long Snackbar while the view still exists.
        if (requestCode == IAAS_IMPORT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String message = data.getStringExtra("message");
            if (getView() != null)
                Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The view models come from the activity scope, so billing and purchase state are shared with
     * it. checkSyncInProgress seeds the sync flag before any view observes it. The three observers
     * deliver only once the fragment starts, and by then onCreateView has bound the views that
     * refreshSubscriptionInfo writes.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileViewModel = ViewModelProviders.of(getActivity()).get(UserProfileActivity.UserProfileViewModel.class);
        BillingStateViewModel billingStateViewModel = ViewModelProviders.of(getActivity()).get(BillingStateViewModel.class);
        checkSyncInProgress();
        profileViewModel.getBillingManagerData().observe(this, new BillingStateObserver(this));
        billingStateViewModel.getPurchaseState().observe(this, new PremiumStateObserver(this));
        AppSettings.getInstance().getPremiumStatus().observe(this, new PremiumStatusObserver(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //Height and width must be -1 (MATCH_PARENT)
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        // The container is required here: its layout params are forced to MATCH_PARENT in both
        // directions before inflation.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(layoutParams);

        View root = inflater.inflate(R.layout.user_info_fragment, container, false);
        // Each bind step runs before any observer can deliver, because LiveData waits until the
        // fragment starts.
        bindAccountActions(inflater, root);
        bindPremiumTitle(root);
        bindReloadButton(root);
        bindSyncTimeView(root);
        bindSyncLayout(root);
        bindAwsImport(root);
        bindDigitalOceanImport(root);
        bindViews(root);
        bindChangePasswordButton(root);
        bindLogoutButton(root);
        bind2faLayout(root);
        QuickConnectLayouts.apply(root);

        Analytics.getInstance().sendScreenName(getResources().getString(getTitleResId()));
        // Must exist before onResume registers this fragment for the username-change callbacks
        // that use it.
        twoFactorController = new TwoFactorController(getActivity());

        AppSettings.getInstance().getUserInfoLiveData().observe(this, new UserInfoObserver(this));

        return wrapInScrollLayout(root, R.layout.base_scroll_fragment_with_bg, R.dimen.layout_util_no_top_margin);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so the fragment is registered with the sync helper
        // only while resumed.
        AppComponent.getInstance().getSyncServiceHelper().removeListener(this);
    }



    @Override
    public void onResume() {
        super.onResume();
        AppComponent.getInstance().getSyncServiceHelper().addListener(this);
        // Trial and subscription info are requested only when a network is available.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            AppComponent.getInstance().getSyncServiceHelper().getTrialStatus();
            AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
        }
    }

    @Override
    public void onServiceCallback(int code, Bundle resultData) {
        // Dispatches on bundle_action; a missing action defaults to an empty string and so matches
        // neither branch.
        String action = resultData.getString("bundle_action", "");

        // A fresh profile refreshes the screen, then requests trial and subscription status again.
        if (action.equals("action_get_user_profile")) {
            refreshData();
            AppComponent.getInstance().getSyncServiceHelper().getTrialStatus();
            AppComponent.getInstance().getSyncServiceHelper().getUserSubscriptionInfo();
        }

        if (action.equals("action_change_username")) {
            // Every username-change result ends the 2FA loading state and closes the progress
            // dialog if one was shown.
            boolean isSuccess = resultData.getBoolean(
                    "is_successful", false);
            // loadingDialog exists only when a username change was submitted from this
            // fragment instance.
            twoFactorController.setLoading(false);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (!isSuccess) {
                // The error body defaults to an empty string, for which Gson returns null, so
                // result is checked before use.
                ChangeUserNameErrorModel result = new Gson().fromJson(
                        resultData.getString("bundle_error_body",""),
                        ChangeUserNameErrorModel.class);

                // For code 487 the parsed error decides the outcome. If a code is required, the
                // user is prompted and the request is resent with pendingUsername and the code. If
                // the sent code was rejected, the Authy error is shown.
                if (code == 487) {
                    if (result != null) {
                        if (result.isAuthyCodeRequired()) {
                            twoFactorController.requestAuthCode(new TwoFactorController.AuthCodeCallback() {
                                @Override
                                public void onAuthCodeEntered(String code) {
                                    twoFactorController.setLoading(true);
                                    ChangeUsernameModel model = new ChangeUsernameModel(pendingUsername, code);
                                    requestUsernameChange(model);
                                }
                            });
                        } else if (result.isAuthyCode()) {
                            twoFactorController.showError(result.getAuthyError());
                        }
                    }
                } else if (result != null) {
                    Toast.makeText(getActivity(),
                            result.getUsernameErrorMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                // Success clears the two-factor prompt state and then stores the new username.
                twoFactorController.reset();
                onUsernameChangeResult(true);

            }
        }
    }
}
