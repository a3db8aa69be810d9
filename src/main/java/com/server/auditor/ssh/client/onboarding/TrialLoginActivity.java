/*
 * Shows a status line while a login runs through the shared SyncServiceHelper. The activity
 * listens to the helper from onCreate to onDestroy and picks out the login's answer among all
 * callbacks. On success it has the helper generate and store the account keys before it closes.
 */
package com.server.auditor.ssh.client.onboarding;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.core.PasswordHasher;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

/**
 * Logs in the account just registered with a trial, with the e-mail and password it was given,
 * and answers 1 once the account keys are stored; a refused login is shown and answers
 * RESULT_CANCELED when the screen is left.
 */
public class TrialLoginActivity extends AppCompatActivity implements SyncCallbackResultReceiver {

    public static final String EXTRA_USERNAME = "extra_username";
    public static final String EXTRA_PASSWORD = "extra_password";
    /** Whether the caller got the account from the registration screen. */
    public static final String EXTRA_FROM_REGISTRATION = "extra_from_registration";

    private final SyncServiceHelper syncServiceHelper = AppComponent.getInstance().getSyncServiceHelper();
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText(R.string.progressdialog_login);
        setContentView(status);
        // Registered before the login starts, so the login's answer cannot arrive unheard.
        syncServiceHelper.addListener(this);
        // Only the hashed password is sent to log in; the plain one stays in the intent for key
        // generation.
        syncServiceHelper.startLogin(new UserLoginModel(getIntent().getStringExtra(EXTRA_USERNAME),
                PasswordHasher.hash(getIntent().getStringExtra(EXTRA_PASSWORD))));
    }

    @Override
    protected void onDestroy() {
        // Removed here so the helper keeps no reference to a destroyed activity.
        syncServiceHelper.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // The helper reports every action to all listeners, so anything other than the login's
        // answer is ignored.
        if (!"action_login".equals(resultData.getString("bundle_action"))) {
            return;
        }
        if (resultCode == 200) {
            // The activity closes only from this callback, after generateKeys has finished with
            // the username and plain password.
            syncServiceHelper.generateKeys(() -> {
                setResult(1);
                finish();
            }, resultData, getIntent().getStringExtra(EXTRA_USERNAME), getIntent().getStringExtra(EXTRA_PASSWORD));
        } else {
            status.setText(R.string.error_wrong_login_password);
        }
    }
}
