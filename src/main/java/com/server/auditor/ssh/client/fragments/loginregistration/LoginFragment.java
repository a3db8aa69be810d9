/*
 * Login screen built on BaseLoginFragment: it validates the typed email and password, sends the
 * login, and on success waits for key storage before finishing the activity with
 * RESULT_FIRST_USER. Failed logins are parsed from a JSON error body to show a two-factor prompt,
 * a blocked-account dialog or a wrong-password error; a two-factor code resends the same login
 * model with the token added. A forgot-password dialog sends a reset request, whose result arrives
 * through the same handleAction switch. On start it asks the credentials API for a saved password
 * on devices below Android O, either filling the fields or launching a resolution.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.userprofile.user2fa.TwoFactorController;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;
import com.server.auditor.ssh.client.utils.EmailUtils;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.dialogs.DialogHelper;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;

import java.net.HttpURLConnection;

import timber.log.Timber;

/**
 * Arguments are required: onCreate and bindViews read getArguments() without a null check, so
 * instances must come from newInstance or newInstanceWithEmail.
 */
public class LoginFragment extends BaseLoginFragment {

    /**
     * Read from the arguments in onCreate; when true, a successful login also opens the onboarding
     * screen.
     */
    private boolean needsSubscriptionUpdate;
    /**
     * Created in onCreate; drives the two-factor prompt and its loading state, and is reset after
     * a successful login.
     */
    private TwoFactorController twoFactorManager;

    public LoginFragment() {
    }

    /**
     * Stores needsUpdate under is_need_update_subscription, which onCreate reads back.
     */
    public static LoginFragment newInstance(boolean needsUpdate) {
        final Bundle extras = new Bundle();
        extras.putBoolean("is_need_update_subscription", needsUpdate);
        final LoginFragment fragment = new LoginFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Builds on newInstance(false), so no onboarding is opened, and adds the flag and email that
     * bindViews uses to show the already-have-account view and prefill the email field.
     */
    public static LoginFragment newInstanceWithEmail(String enteredEmail) {
        final LoginFragment fragment = newInstance(false);
        final Bundle extras = fragment.getArguments();
        extras.putBoolean("is_already_have_account", true);
        extras.putString("already_entered_email", enteredEmail);
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Runs after super.bindViews so loginEditText exists before the prefill; topLevelLayout is
     * hidden on this screen in every case.
     */
    @Override
    protected void bindViews(View view) {
        super.bindViews(view);

        Bundle extras = getArguments();
        if (extras.getBoolean("is_already_have_account", false)) {
            view.findViewById(R.id.alreadyHaveAnAccountView).setVisibility(View.VISIBLE);
            loginEditText.setText(extras.getString("already_entered_email", ""));
        }
        view.findViewById(R.id.topLevelLayout).setVisibility(View.GONE);
        setupForgotPassword(view);
        view.findViewById(R.id.login_button).setOnClickListener(new LoginClickListener(this));
    }

    private void setupForgotPassword(View view) {
        Button forgotPasswordButton = (Button) view.findViewById(R.id.buttonForgotPassword);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        forgotPasswordButton.setOnClickListener(new ForgotPasswordClickListener(this));
    }

    /**
     * The reset dialog is prefilled with whatever is in the email field, even if it is empty or
     * invalid; the text is checked only when OK is pressed.
     */
    final void onForgotPasswordClick(View view) {
        showResetPasswordDialog(loginEditText.getText().toString());
    }

    /**
     * The OK listener is set after show() because getButton returns null before the dialog is
     * shown. Setting it this way rather than through setPositiveButton keeps the dialog open when
     * validation fails, since only onResetConfirmed dismisses it.
     */
    private void showResetPasswordDialog(String prefillEmail) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LinearLayout dialogLayoutView = (LinearLayout) LinearLayout.inflate(getActivity(), R.layout.edit_text_dialog, null);
        MaterialEditText emailEditText = (MaterialEditText) dialogLayoutView.findViewById(R.id.editTextDialog);
        emailEditText.setText(prefillEmail);
        emailEditText.setHint(R.string.email_hint);
        final AlertDialog dialog = dialogBuilder.setTitle(R.string.reset_password_dialog_title)
                .setMessage(R.string.reset_password_dialog_message)
                .setView(dialogLayoutView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new ResetPasswordDialogClickListener(this, emailEditText, dialog));
    }

    /**
     * Sends the trimmed email and closes the dialog only when a network is available and the
     * format check passes; otherwise the dialog stays open with the toast or field error shown.
     */
    final void onResetConfirmed(MaterialEditText emailEditText, AlertDialog alertDialog, View view) {
        if (isEmailFieldValid(emailEditText)) {
            resetPassword(emailEditText.getText().toString().trim());
            alertDialog.dismiss();
        }
    }

    /**
     * The network check comes first, so with no connection only the toast appears and the format
     * error is never shown.
     */
    private boolean isEmailFieldValid(MaterialEditText emailEditText) {
        boolean result = false;
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showToast(R.string.toast_internet_available);
        } else {
            result = validateEmailFormat(emailEditText);
        }
        return result;
    }

    /**
     * Uses a fresh validator on each call; it marks the field with the incorrect-format message
     * when EmailFormatValidator rejects the text.
     */
    private boolean validateEmailFormat(MaterialEditText emailEditText) {
        return new MaterialEditTextValidator(emailEditText)
                .validateResource(
                R.string.error_incorrect_format,
                EmailFormatValidator.INSTANCE
        );
    }

    /**
     * Used by RequiredFieldValidator; null and "" both count as empty, but a string of spaces
     * passes.
     */
    static final boolean isNonEmpty(final String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Null or empty input is rejected before EmailUtils sees it.
     */
    static final boolean isEmailValid(final String email) {
        return !TextUtils.isEmpty(email) && EmailUtils.isValidEmail(email);
    }

    /**
     * Applies the same rule as isEmailValid; EmailFormatValidator calls it for the reset dialog.
     */
    static final boolean isEmailFormatValid(final String email) {
        return !TextUtils.isEmpty(email) && EmailUtils.isValidEmail(email);
    }

    /**
     * The progress dialog stays up until handleAction receives action_reset_password.
     */
    private void resetPassword(String email) {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        syncServiceHelper.resetPassword(email);
    }

    /**
     * Actions other than action_login and action_reset_password are ignored. For login, the
     * two-factor loading state is cleared first for every outcome; a success keeps the progress
     * dialog open until the keys are stored, while a failure closes it after handleLoginError. A
     * reset result closes the dialog on any code, but the confirmation toast appears only for
     * HTTP_CREATED (201).
     */
    @Override
    protected void handleAction(String actionData, int resultCode, Bundle resultData) {
        switch (actionData) {
            case "action_login":
                twoFactorManager.setLoading(false);
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    performLogin(resultData);
                    openOnboardingIfNeeded();
                } else {
                    String errorModel = resultData.getString("bundle_error_body");
                    handleLoginError(resultCode, errorModel);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                break;
            case "action_reset_password":
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (resultCode == HttpURLConnection.HTTP_CREATED) {
                    showToast(R.string.toast_password_reset_instructions);
                }
                break;
        }
    }

    /**
     * Opens onboarding with the argument 2 only when the fragment was created with needsUpdate
     * true and is still attached.
     */
    private void openOnboardingIfNeeded() {
        if (needsSubscriptionUpdate) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                OnboardingActivity.start(fragmentActivity, 2);
            }
        }
    }

    /**
     * Clears two-factor state, then starts key generation with the login result bundle;
     * onKeysStored fires once keys are stored, while openOnboardingIfNeeded runs straight after
     * this call without waiting.
     */
    private void performLogin(Bundle resultData) {
        twoFactorManager.reset();
        startKeyGeneration(new KeyStoredFinishListener(this), resultData);
    }

    /**
     * super.onCreate builds the API client and services first; a missing
     * is_need_update_subscription key reads as false.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        needsSubscriptionUpdate = args.getBoolean("is_need_update_subscription");
        twoFactorManager = new TwoFactorController(getActivity());
    }

    final void onLoginClick(View view) {
        validateInput();
    }

    /**
     * A body that is not valid JSON is only logged. A null body may give a null model, which the
     * checks below treat as having no flags set.
     */
    private void handleLoginError(int resultCode, String errorMessage) {
        try {
            Gson gsonRenderer = new Gson();
            UserLoginErrorModel userLoginErrorModel = gsonRenderer.fromJson(
                    errorMessage,
                    UserLoginErrorModel.class
            );
            // Code 487 selects the two-factor branch: a required flag opens the code prompt with
            // AuthyTokenListener, and a code flag shows the server's code error; with neither flag
            // nothing is shown.
            if (resultCode == 487) {
                if (userLoginErrorModel != null && userLoginErrorModel.isAuthyCodeRequired()) {
                    twoFactorManager.requestAuthCode(new AuthyTokenListener(this));
                } else if (userLoginErrorModel != null && userLoginErrorModel.isAuthyCode()) {
                    twoFactorManager.showError(userLoginErrorModel.getAuthyError());
                }
            } else {
                // Any other code shows either the blocked-account dialog or the wrong-login error
                // on both fields; a null model falls through to the wrong-login error.
                if (userLoginErrorModel != null && userLoginErrorModel.isAuthBlocked()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    new DialogHelper(builder)
                            .buildAuthBlockedDialog()
                            .setPositiveButton(R.string.ok,DialogDismissListener.INSTANCE)
                            .show();
                } else {
                    showErrorMessage(R.string.error_wrong_login_password);
                    passwordEditText.setHideUnderline(false);
                    passwordEditText.setError(getString(R.string.error_wrong_login_password));
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits only when both the base check (network present, fields copied and password hashed)
     * and the field validators pass; && stops at the first false, so with no network the field
     * errors are not shown.
     */
    @Override
    protected boolean validateInput() {
        if (super.validateInput() && validateFields()) submitLogin();
        return false;
    }

    /**
     * Both validators run even when the first one fails, so both fields show their errors at the
     * same time.
     */
    private boolean validateFields() {
        boolean validLogin = loginValidator.validateResource(
                R.string.error_incorrect_format,
                EmailValidator.INSTANCE
        );

        boolean validPassword = passwordValidator.validateResource(
                R.string.required_field,
                RequiredFieldValidator.INSTANCE
        );
        return validLogin && validPassword;
    }

    /**
     * On success the fields are filled from the saved credential; a status code of 6 starts a
     * resolution, and any other failure is dropped without a message. The client is disconnected
     * in every case.
     */
    final void onCredentialRetrieved(CredentialRequestResult credentialRequestResult) {
        Status status = credentialRequestResult.getStatus();
        if (status.isSuccess()) {
            Credential credential = credentialRequestResult.getCredential();
            fillCredentials(credential);
        } else {
            if (status.getStatusCode() == 6) {
                startCredentialResolution(status);
            }
        }
        disconnectGoogleApi();
    }

    /**
     * Launches the resolution, whose result arrives in onActivityResult under RC_READ; if there is
     * no resolution or sending fails, only a log line results.
     */
    private void startCredentialResolution(Status status) {
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(getActivity(), RC_READ);
            } catch (IntentSender.SendIntentException e) {
                Timber.e(e, "STATUS: Failed to send resolution.");
            }
        }
    }

    /**
     * Reuses loginModel from the first attempt, so startLogin must already have run; email, hashed
     * password and push token stay the same and only the token is added.
     */
    final void loginWithAuthy(String authyToken) {
        twoFactorManager.setLoading(true);
        loginModel.setAuthyToken(authyToken);
        syncServiceHelper.startLogin(loginModel);
    }

    /**
     * The credential holds the raw typed password rather than the hash; it is saved only after a
     * successful login, through startKeyGeneration.
     */
    public void submitLogin() {
        credential = new Credential
                .Builder(userName)
                .setPassword(passwordEditText.getText().toString())
                .build();
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        startLogin();
    }

    /**
     * The saved-credential request is sent only below Android O (API 26); from O on, nothing is
     * requested here.
     */
    void requestSavedCredentials() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CredentialRequest request = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();
            Auth.CredentialsApi.request(googleApiClient, request).setResultCallback(new CredentialRequestCallback(this));
        }
    }

    /**
     * Runs on every start, so coming back to the screen asks for saved credentials again.
     */
    @Override
    public void onStart() {
        super.onStart();
        requestSavedCredentials();
    }

    final void onKeysStored() {
        finishWithSuccess();
    }

    /**
     * The session is cleared before finishing, and the activity's result is set to
     * RESULT_FIRST_USER before finish(). If the fragment is already detached, only the dialog and
     * the session are handled.
     */
    private void finishWithSuccess() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        SessionManager.getInstance().clearSession();
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_FIRST_USER);
            getActivity().finish();
        }
    }

    /**
     * Used by DialogDismissListener for the blocked-account dialog's OK button; the button index
     * is not used.
     */
    static final void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
    }
}
