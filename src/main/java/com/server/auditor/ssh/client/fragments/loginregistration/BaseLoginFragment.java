/*
 * Shared base for the login screens: it inflates the login layout, reads the email and password
 * fields, hashes the password and sends a login request through the sync service helper, while a
 * Google Play services credentials client reads and saves credentials. Results come back through
 * onServiceCallback, which passes the action name, result code and bundle to the subclass's
 * handleAction. onCreate builds the API client and services before onCreateView binds the views,
 * so fields such as syncServiceHelper and progressDialog exist by the time any view listener
 * fires. After a successful login, startKeyGeneration saves the credential, then asks for keys,
 * subscription info and device activation.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.core.PasswordHasher;
import com.server.auditor.ssh.client.core.SettingsStorage;
import com.server.auditor.ssh.client.core.UserStorage;
import com.server.auditor.ssh.client.core.keys.KeyStoreListener;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.notifications.GcmRegistration;
import com.server.auditor.ssh.client.notifications.PushNotifications;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.utils.NetworkUtils;
import com.server.auditor.ssh.client.utils.dialogs.LoginProgressDialog;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;

import timber.log.Timber;

/**
 * Listens to both the credentials client connection and the sync service; the three connection
 * callbacks are empty, so connection state is only checked with isConnected where it is needed.
 */
public abstract class BaseLoginFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SyncCallbackResultReceiver {


    //region Fields

    // Request code used when resolving a saved credential read
    protected static final int RC_READ = 2;

    /**
     * Email and raw password are copied from the fields by validateInput; encryptedPassword is the
     * PasswordHasher hash of password and is what goes into the login model.
     */
    protected String userName;
    protected String password;
    protected String encryptedPassword;
    /**
     * Built by startLogin and kept, so a later two-factor retry can resend the same model with a
     * token added.
     */
    protected UserLoginModel loginModel;

    protected MaterialEditText loginEditText;
    protected MaterialEditText passwordEditText;

    protected SharedPreferences preferences;
    protected LoginProgressDialog progressDialog;

    protected GoogleApiClient googleApiClient;

    /**
     * Credential to save after a successful login; a subclass sets it before login starts, and it
     * is saved only when non-null and the client is connected.
     */
    protected Credential credential;

    /**
     * Created in bindViews over the two edit texts; subclasses run their field checks through
     * these.
     */
    protected MaterialEditTextValidator loginValidator;
    protected MaterialEditTextValidator passwordValidator;

    protected SettingsStorage settingsStorage;
    protected UserStorage userStorage;
    protected SshKeyDBAdapter sshKeyDbAdapter;

    protected SyncServiceHelper syncServiceHelper;
    /**
     * Supplies the push token put on each login model, and registers the device for push messages
     * after the request is sent.
     */
    private GcmRegistration pushNotificationManager;

    /**
     * Fixed provider name that does not depend on any instance state.
     */
    public static String getAuthProvider() {
        return "google_play";
    }

    //endregion

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    /**
     * Prefills both fields from a saved credential and leaves the cursor at the end of the
     * password, so the user can submit at once; the credential must be non-null since its id and
     * password are read directly.
     */
    protected void fillCredentials(Credential credential) {
        loginEditText.setText(credential.getId());
        passwordEditText.setText(credential.getPassword());
        passwordEditText.requestFocus();
        passwordEditText.setSelection(passwordEditText.getText().length());
    }

    protected void showLoginError(String errorMessage) {
        loginEditText.setHideUnderline(false);
        loginEditText.setError(errorMessage);
    }

    /**
     * Runs after a successful login. It first saves the typed credential, then asks the sync
     * helper to generate keys from the login result bundle with the email and raw password, with
     * listener told when the keys are stored. It then fetches subscription info and activates the
     * device. These three helper calls go through AppComponent rather than the syncServiceHelper
     * field, and each is made without waiting for the one before it.
     */
    protected void startKeyGeneration(KeyStoreListener listener, Bundle args) {
        trySavedCredentialLogin();
        AppComponent.getInstance()
                .getSyncServiceHelper()
                .generateKeys(listener, args, userName, password);

        AppComponent.getInstance()
                .getSyncServiceHelper()
                .getUserSubscriptionInfo();

        AppComponent.getInstance()
                .getSyncServiceHelper()
                .activateDevice();
    }

    /**
     * Called from onServiceCallback with the bundle's action name; each subclass decides which
     * actions it reacts to and ignores the rest.
     */
    protected abstract void handleAction(String action, int resultCode, Bundle resultData);

    /**
     * Returns true and fills userName, password and encryptedPassword only when a network is
     * available; otherwise it shows a toast and leaves those fields as they were, so startLogin
     * must not follow a false result.
     */
    protected boolean validateInput() {
        boolean result = false;
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            showToast(R.string.toast_internet_available);
        } else {
            userName = loginEditText.getEditableText().toString();
            password = passwordEditText.getEditableText().toString();
            encryptedPassword = PasswordHasher.hash(password);
            result = true;
        }
        return result;
    }

    /**
     * Treats the Done action, or IME_NULL as sent for a hardware Enter key, as a submit: focus is
     * cleared and validateInput runs, which in a subclass may start the login. Returning true
     * consumes the event; other actions fall through to default handling.
     */
    final boolean handleEditorAction(TextView textView, int actionId, KeyEvent event) {
        if ((actionId & EditorInfo.IME_ACTION_DONE) != 0 || actionId == EditorInfo.IME_NULL) {
            textView.clearFocus();
            validateInput();
            return true;
        }
        return false;
    }

    /**
     * Sends the login with the hashed password, never the raw one. The push token is read before
     * register runs, so the request carries the token already known at that moment.
     */
    protected void startLogin() {
        loginModel = new UserLoginModel(userName, encryptedPassword);
        loginModel.setPushToken(pushNotificationManager.getPushToken());
        syncServiceHelper.startLogin(loginModel);
        pushNotificationManager.register(getActivity());
    }

    /**
     * Same effect as showLoginError, but takes a string resource id.
     */
    protected void showErrorMessage(int errorMessageId) {
        loginEditText.setHideUnderline(false);
        loginEditText.setError(getString(errorMessageId));
    }

    /**
     * Saves credential to the device's credential store when there is one and the client is
     * connected; otherwise nothing happens. An unresolvable failure and a success both disconnect
     * the client, and failures that can be resolved are started by ResolvingResultCallbacks
     * against the activity with request code 1.
     */
    protected void trySavedCredentialLogin() {
        if (credential != null && googleApiClient.isConnected()) {
            PendingResult<Status> status = Auth.CredentialsApi.save(googleApiClient, credential);
            status.setResultCallback(new ResolvingResultCallbacks<Status>(getActivity(), 1) {
                @Override
                public void onUnresolvableFailure(@NonNull Status status) {
                    Timber.d("onUnresolvableFailure");
                    Timber.d("status message: %s", status.getStatusMessage());
                    disconnectGoogleApi();
                }

                @Override
                public void onSuccess(@NonNull Status status) {
                    Timber.d("onSuccess");
                    Timber.d("status message: %s", status.getStatusMessage());
                    disconnectGoogleApi();
                }
            });
        }

    }

    protected void showToast(final int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Reuses an existing client that is connected or still connecting; otherwise builds a new one.
     * enableAutoManage ties connect and disconnect to the activity's lifecycle and routes failures
     * to onConnectionFailed.
     */
    protected void buildGoogleApiClient() {
        if (googleApiClient == null || (!googleApiClient.isConnected() && !googleApiClient.isConnecting())) {
            googleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.CREDENTIALS_API)
                    .build();
        }
    }

    /**
     * Undoes buildGoogleApiClient: auto-management is stopped before disconnecting so the activity
     * lifecycle does not manage the client again. Does nothing when no client was built.
     */
    protected void disconnectGoogleApi() {
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
            googleApiClient.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this);
            googleApiClient.disconnect();
        }
    }

    /**
     * Handles the result of the resolution started with RC_READ: on RESULT_OK the chosen
     * credential is read from the intent extra and copied into the fields; any other result is
     * only logged. Other request codes are left to the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_READ) {
            if (resultCode == Activity.RESULT_OK) {
                Credential credential = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                fillCredentials(credential);
                return;
            } else {
                Timber.e("Credential Read: NOT OK");
            }
        }
    }

    /**
     * On a configuration change the top margin of the form is reset to zero and the password
     * information text is hidden (INVISIBLE keeps its space), then focus returns to the email
     * field. Expects the fragment's view to have been created.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LinearLayout passwordAndLoginLayout = (LinearLayout) getView().findViewById(R.id.passwordAndLoginViews);
        TextView info = (TextView) getView().findViewById(R.id.textViewPasswordInformation);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) passwordAndLoginLayout.getLayoutParams();
        layoutParams.topMargin = 0;
        passwordAndLoginLayout.setLayoutParams(layoutParams);
        info.setVisibility(View.INVISIBLE);

        loginEditText.requestFocus();
    }

    /**
     * Services are set up here, before onCreateView, so syncServiceHelper, preferences and the
     * progress dialog exist before any view listener can fire.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildGoogleApiClient();
        initServices();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.user_fragment, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Registers this fragment as a sync listener; onDestroy removes it, so the two calls must stay
     * paired or callbacks would reach a destroyed fragment. settingsStorage wraps the same default
     * preferences that are stored in preferences.
     */
    private void initServices() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        progressDialog = new LoginProgressDialog(getActivity(), "",
                getResources().getString(R.string.progressdialog_login), false);
        pushNotificationManager = PushNotifications.getInstance(getContext());

        syncServiceHelper = AppComponent.getInstance().getSyncServiceHelper();
        syncServiceHelper.addListener(this);
        settingsStorage = new SettingsStorage(PreferenceManager.getDefaultSharedPreferences(getActivity()));
        userStorage = new UserStorage(getActivity());
        sshKeyDbAdapter = AppComponent.getInstance().getSshKeyDBAdapter();
    }

    /**
     * Overridable; subclasses call super first so the edit texts, validators and editor listener
     * exist before they touch them.
     */
    protected void bindViews(View view) {
        loginEditText = (MaterialEditText) view.findViewById(R.id.editTextLogin);
        passwordEditText = (MaterialEditText) view.findViewById(R.id.editTextPassword);
        initValidators();
        initEditorListener();
    }

    private void initValidators(){
        loginValidator = new MaterialEditTextValidator(loginEditText);
        passwordValidator = new MaterialEditTextValidator(passwordEditText);
    }

    /**
     * Only the password field gets the listener, so pressing Done in the email field does not
     * submit.
     */
    private void initEditorListener(){
        passwordEditText.setOnEditorActionListener(new EditorActionForwarder(this));
    }

    /**
     * Dismisses a progress dialog that is still showing, then unregisters from the sync helper so
     * no further results arrive.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        syncServiceHelper.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        pushNotificationManager.checkPlayServices(getActivity());
    }

    /**
     * Ignores callbacks that have no bundle or no bundle_action string; otherwise the action name,
     * such as action_login, and the result code go to handleAction.
     */
    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        if (resultData != null) {
            if (resultData.getString("bundle_action") != null) {
                String actionData = resultData.getString("bundle_action");
                if (actionData != null) {
                    handleAction(actionData, resultCode, resultData);
                }
            }
        }
    }

    /**
     * Play services availability is checked here and again in onResume, each time against the
     * current activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        pushNotificationManager.checkPlayServices(getActivity());
    }
}
