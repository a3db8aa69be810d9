/*
 * Runs the account registration form on top of BaseLoginFragment. The form shows a live
 * password-strength bar, and submitting it validates the input, checks the email with the server
 * and then registers. handleAction receives each server reply by command string: a free username
 * leads to registration, and a 201 registration clears the stored purchase data and starts a
 * login. A 200 login runs key generation and then initServices, which finishes the activity with
 * result 1. A trial registration instead finishes with result 2, carrying the credentials. The
 * nested view model recomputes a zxcvbn score off the main thread whenever the password text
 * changes.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.arch.lifecycle.LiveData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nulabinc.zxcvbn.Zxcvbn;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.billing.BillingConstants;
import com.server.auditor.ssh.client.onboarding.TrialLoginActivity;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.EmailUtils;
import com.server.auditor.ssh.client.utils.analytics.AbExperiment;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.widget.PasswordStrengthBar;

public class RegistrationFragment extends BaseLoginFragment {

    private PasswordStrengthStatusViewModel passwordViewModel;
    private CheckBox syncIdentitiesCheckBox;

    /**
     * Holds the latest password text and exposes its strength. switchMap observes only the
     * LiveData made for the newest input, so scores for older inputs that finish late are ignored.
     */
    public static class PasswordStrengthStatusViewModel extends android.arch.lifecycle.ViewModel {

        private android.arch.lifecycle.MutableLiveData<String> passwordInput;
        private LiveData<Integer> passwordStrength;

        public PasswordStrengthStatusViewModel() {
            super();
            passwordInput = new android.arch.lifecycle.MutableLiveData<>();
            passwordStrength = android.arch.lifecycle.Transformations.switchMap(
                    passwordInput, new android.arch.core.util.Function<String, LiveData<Integer>>() {
                        @Override
                        public LiveData<Integer> apply(final String input) {
                            return measureStrengthAsync(input);
                        }
                    });

            // Seeding an empty string means the first observer gets a score at once, for the empty
            // password.
            passwordInput.setValue("");
        }

        static final void postStrength(String rawPassword, android.arch.lifecycle.MutableLiveData result) {
            // The zxcvbn score runs from 0 to 4. postValue is used because this runs on a worker
            // thread, not the main thread.
            result.postValue(Integer.valueOf(new Zxcvbn().measure(rawPassword).getScore()));
        }

        // Scores the password on a background thread.
        static final LiveData<Integer> measureStrengthAsync(final String rawPassword) {
            final android.arch.lifecycle.MutableLiveData result = new android.arch.lifecycle.MutableLiveData<>();
            // Each keystroke starts a new thread with nothing to cancel it; switchMap dropping
            // stale results is what keeps the bar showing the latest text.
            new Thread(() -> postStrength(rawPassword, result)).start();
            return result;
        }

        public void setPassword(final String raw) {
            passwordInput.setValue(raw);
        }

        public LiveData<Integer> getStrength() {
            return passwordStrength;
        }
    }

    /**
     * The is_trial flag is read later in initEditorListener to choose the trial registration
     * endpoint.
     */
    public static RegistrationFragment newInstance(boolean isTrial) {
        Bundle args = new Bundle();
        RegistrationFragment fragment = new RegistrationFragment();
        args.putBoolean("is_trial", isTrial);
        fragment.setArguments(args);
        return fragment;
    }

    static final void cancelDialog(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }

    final void onPasswordFocusChanged(View v, boolean hasFocus) {
        // Only the password field triggers the info animation, even though the listener receives
        // the view id.
        if (v.getId() == R.id.editTextPassword) {
            animatePasswordInfo(hasFocus);
        }
    }

    static final void updateStrengthBar(final PasswordStrengthBar bar, final Integer strength) {
        // A null strength leaves the bar unchanged instead of unboxing null.
        if (strength != null) {
            bar.setStrength(strength);
        }
    }

    @Override
    protected void handleAction(final String command, final int resultCode, final Bundle axillaryData) {
        // The Google API connection is dropped on every server reply, whatever the command.
        disconnectGoogleApi();

        switch (command) {
            case "action_login":
                // Login counts as successful only on 200, while both registration commands expect
                // 201.
                if (resultCode == 200) {
                    proceedWithLogin(axillaryData);
                } else {
                    showWrongCredentials();
                }
                break;

            case "action_check_username":
                if (resultCode == 200) {
                    // A missing flag counts as taken, so the user sees the existing-account
                    // dialog.
                    boolean userNameAvailable = axillaryData.getBoolean("bundle_result",
                            false);
                    if (userNameAvailable) {
                        // The username is free, so the registration request is sent now.
                        initEditorListener();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        showErrorMessage(R.string.this_email_already_used);

                        AlertDialog.Builder existingAccountAlertDialog = new AlertDialog.Builder(getActivity(),
                                R.style.AlertDialogStyle);
                        existingAccountAlertDialog.setTitle(R.string.existing_account);
                        existingAccountAlertDialog.setMessage(R.string.existing_account_dialog_text);
                        // OK posts a RegistrationFailedEvent, and LoginActivity reacts by
                        // switching to the login form prefilled with this email.
                        existingAccountAlertDialog.setPositiveButton(getResources().getText(R.string.ok),
                                this::sendFeedback);
                        existingAccountAlertDialog.setNegativeButton(getResources().getText(R
                                        .string.cancel).toString().toUpperCase(),
                                RegistrationFragment::cancelDialog);
                        final AlertDialog dialog = existingAccountAlertDialog.create();
                        dialog.setOnShowListener(dialogInterface -> styleDialogButtons(dialog, dialogInterface));
                        dialog.show();
                    }
                } else {
                    // Falls back to the generic format error when the server sent no message.
                    String errorMessage = axillaryData.getString("bundle_result_message",
                            getString(R.string.error_incorrect_format));

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    showLoginError(errorMessage);
                }
                break;
            case "action_registration":
                if (resultCode == 201) {
                    Analytics.getInstance().sendLabeledTiming("Purchase Dialog", "Registration Flow", "Registered", 0);
                    // With the token and SKU removed, a later LoginActivity start no longer takes
                    // its subscription-update branch.
                    preferences.edit().remove("sa_pro_purchase_tooken").apply();
                    preferences.edit().remove("sa_pro_subscription_sku").apply();

                    startLogin();
                } else {
                    showRegistrationError(axillaryData);
                }
                break;
            case "action_registration_for_trial":
                if (resultCode == 201) {
                    AbExperiment.sendTrialRegisteredEvent();
                    // The launching activity's own intent is reused as the result data, so the
                    // trial caller receives the new username and password.
                    Intent intent = getActivity().getIntent();
                    intent.putExtra(TrialLoginActivity.EXTRA_USERNAME, userName);
                    intent.putExtra(TrialLoginActivity.EXTRA_PASSWORD, password);
                    // Result code 2 marks a trial registration; initServices uses 1 for a normal
                    // one.
                    getActivity().setResult(2, intent);
                    getActivity().finish();
                } else {
                    showRegistrationError(axillaryData);
                }
                break;
        }
    }

    final void onSubmitClicked(final View view) {
        validateInput();
    }

    final void onAlreadyHaveAccountClicked(final View view) {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.setAction("sa_action_login");
        intent.putExtra("is_need_update_subscription", true);
        // FORWARD_RESULT makes the login activity reply to this activity's caller, which is why
        // this activity can finish straight away.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        getActivity().finish();
    }

    final void sendFeedback(final DialogInterface dialog, final int which) {
        // The event carries the email as typed, which the login screen shows.
        final RegistrationFailedEvent event = new RegistrationFailedEvent(loginEditText.getText().toString());
        EventBus.getInstance().post(event);
    }

    final void styleDialogButtons(
            final android.support.v7.app.AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.accent));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black_alpha_54));
    }

    final void initServices() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // When the fragment is not visible, the settings are not pushed and the activity stays
        // open; the progress dialog is dismissed either way.
        if (isVisible()) {
            SASettings settings = new SASettings(getActivity());
            syncServiceHelper.putSettingsFirstly(settings);
            // Result code 1 signals a completed normal registration and login to the caller.
            getActivity().setResult(1, getActivity().getIntent());
            getActivity().finish();
        }
    }

    @Override
    protected boolean validateInput() {
        // Both outcomes return true. When the base check fails, nothing is sent and no progress
        // dialog is shown.
        if (super.validateInput()) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else {
            return true;
        }

        initValidators();
        return true;
    }

    private void proceedWithLogin(final Bundle axillaryData) {
        // initServices runs only as the callback after key generation completes.
        startKeyGeneration(this::initServices, axillaryData);
    }

    private void animatePasswordInfo(boolean isEnabled) {
        final TextView passwordInfoView = (TextView) getView()
                .findViewById(R.id.textViewPasswordInformation);
        final LinearLayout loginFormContainer =
                (LinearLayout) getView().findViewById(R.id.passwordAndLoginViews);
        // If the info view has not been laid out yet, its height is 0 and the whole animation is
        // skipped.
        final int passwordInfoViewHeight = passwordInfoView.getMeasuredHeight();
        float alphaStart = 1f;
        float alphaEnd = 0f;

        if (passwordInfoViewHeight > 0) {
            // Hiding slides the form up by the info height and fades the info out; showing does
            // the reverse. For example, a height of 48 px moves the form to -48 or +48.
            int translateYEnd = -passwordInfoViewHeight;

            if (isEnabled) {
                alphaStart = 0f;
                alphaEnd = 1f;
                translateYEnd = passwordInfoViewHeight;
            }

            final TranslateAnimation translateAnimation = new TranslateAnimation(0f, 0f, 0f, translateYEnd);
            translateAnimation.setDuration(500);
            // The translation is not kept after it ends. The topMargin set in onAnimationEnd gives
            // the final position instead, and both animations last 500 ms so the swap lines up.
            translateAnimation.setFillAfter(false);
            translateAnimation.setFillEnabled(true);

            final AlphaAnimation alphaAnimation = new AlphaAnimation(alphaStart, alphaEnd);
            alphaAnimation.setDuration(500);
            alphaAnimation.setFillAfter(true);

            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (isEnabled) {
                        passwordInfoView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The cast assumes the form container sits in a FrameLayout.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) loginFormContainer.getLayoutParams();

                    if (!isEnabled) {
                        lp.topMargin = 0;
                        loginFormContainer.setLayoutParams(lp);
                        passwordInfoView.setVisibility(View.INVISIBLE);
                    } else {
                        lp.topMargin = passwordInfoViewHeight;
                        loginFormContainer.setLayoutParams(lp);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            loginFormContainer.setAnimation(translateAnimation);
            loginFormContainer.startAnimation(translateAnimation);
            passwordInfoView.setAnimation(alphaAnimation);
            passwordInfoView.startAnimation(alphaAnimation);
        }
    }

    private void initEditorListener() {
        String purchaseToken = preferences.getString("sa_pro_purchase_tooken", "");
        // A missing SKU becomes DEFAULT_SKU, while a missing token stays empty. The encrypted
        // password fills both password fields of User.
        String productSku = preferences.getString("sa_pro_subscription_sku", BillingConstants.DEFAULT_SKU);
        String packageName = getActivity().getPackageName();
        User user = new User(userName, encryptedPassword, encryptedPassword, getAuthProvider(),
                purchaseToken, productSku, "", packageName);

        // Without arguments, or with is_trial false, the regular registration endpoint is used.
        if (getArguments() != null &&
                getArguments().getBoolean("is_trial", false)) {
            AppComponent.getInstance().getSynchronizationApiAdapter().registrationForTrial(user);
        } else {
            AppComponent.getInstance().getSynchronizationApiAdapter().registration(user);
        }
    }

    private void setupPasswordFocusListener() {
        final View.OnFocusChangeListener listener = this::onPasswordFocusChanged;
        passwordEditText.setOnFocusChangeListener(listener);
    }

    private void setupAlreadyHaveAccountButton(final View view) {
        final Button alreadyHaveAnAccountButton = (Button) view.findViewById(R.id.alreadyHaveAnAccount);
        final View.OnClickListener listener = this::onAlreadyHaveAccountClicked;

        final View alreadyHaveAccountLayoutView = view.findViewById(R.id.alreadyHaveAnAccountLayout);
        alreadyHaveAccountLayoutView.setVisibility(View.VISIBLE);
        alreadyHaveAnAccountButton.setOnClickListener(listener);
    }

    private void setupCreateAccountButton(final View view) {
        final Button createAccountButton = (Button) view.findViewById(R.id.login_button);
        createAccountButton.setText(R.string.create_account);
        final View.OnClickListener listener = this::onSubmitClicked;
        createAccountButton.setOnClickListener(listener);
    }

    private void setupPasswordStrengthBar(final View view) {
        PasswordStrengthBar strengthBar = (PasswordStrengthBar) view.findViewById(R.id.password_strength_bar);
        strengthBar.setVisibility(View.VISIBLE);

        // The observer is tied to this fragment's lifecycle, so no bar updates happen after it is
        // destroyed.
        passwordViewModel.getStrength().observe(this, strength -> updateStrengthBar(strengthBar, strength));
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                String password = s.toString();
                // Each edit pushes the full text, which starts a fresh strength computation.
                passwordViewModel.setPassword(password);
            }
        });
    }

    private void showWrongCredentials() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        showErrorMessage(R.string.error_wrong_login_password);
        passwordEditText.setHideUnderline(false);
        passwordEditText.setError(getString(R.string.error_wrong_login_password));
    }

    private void showRegistrationError(Bundle bundle) {
        String errorMessage = bundle.getString("bundle_result_message",
                getString(R.string.error_incorrect_format));

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        showLoginError(errorMessage);
    }

    private void initValidators() {
        // The email is checked before the password, and only the first failure is reported; the
        // progress dialog shown by validateInput is closed on either failure.
        if (!EmailUtils.isValidEmail(userName)) {
            progressDialog.dismiss();
            showErrorMessage(R.string.error_incorrect_format);
        } else if (TextUtils.isEmpty(password)) {
            progressDialog.dismiss();
            passwordEditText.setError(getString(R.string.error_empty_password));
        } else {
            // The sync-identities choice is saved before the server check. The checkbox is hidden
            // in bindViews, so this stores its default state.
            preferences.edit()
                    .putBoolean(getString(R.string.settings_key_sync_identities), syncIdentitiesCheckBox.isChecked())
                    .apply();

            // The reply comes back through handleAction as action_check_username.
            AppComponent.getInstance().getSynchronizationApiAdapter().checkUserName(userName);
        }
    }

    @Override
    protected void bindViews(View view) {
        // super.bindViews must run first, because the setup calls below use passwordEditText.
        super.bindViews(view);

        setupPasswordFocusListener();

        syncIdentitiesCheckBox = (CheckBox) view.findViewById(R.id.checkBoxSyncSshKeyPassword);
        syncIdentitiesCheckBox.setVisibility(View.GONE);

        final View forgotPasswordButton = view.findViewById(R.id.buttonForgotPassword);
        forgotPasswordButton.setVisibility(View.GONE);

        final View topLevelLayout = view.findViewById(R.id.topLevelLayout);
        String productSKU = preferences.getString("sa_pro_subscription_sku",
                BillingConstants.DEFAULT_SKU);

        // The top layout is shown only when the stored SKU is missing or equals DEFAULT_SKU.
        if (productSKU.equals(BillingConstants.DEFAULT_SKU)) {
            topLevelLayout.setVisibility(View.VISIBLE);
        } else {
            View authorization = view.findViewById(R.id.topLevelLayout);
            authorization.setVisibility(View.GONE);
        }
        setupPasswordStrengthBar(view);
        setupAlreadyHaveAccountButton(view);
        setupCreateAccountButton(view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to this fragment and survives configuration changes. It must be
        // assigned before setupPasswordStrengthBar reads it.
        passwordViewModel = android.arch.lifecycle.ViewModelProviders.of(this).get(PasswordStrengthStatusViewModel.class);
    }

}
