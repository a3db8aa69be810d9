/*
 * Form with fields for the current and the new password. The button sends both hashes through the
 * shared sync helper. The answer arrives later in onServiceCallback, because the activity
 * registers as a listener in onCreate and unregisters in onDestroy. Callbacks for other actions
 * are told apart by their bundle action and ignored.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.core.PasswordHasher;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

/**
 * Changes the account's password: the current and the new one are sent as hashes; on success the
 * new account key is kept and the account keys are derived again from the new password.
 */
public class ChangePasswordActivity extends AppCompatActivity implements SyncCallbackResultReceiver {

    private final SyncServiceHelper syncServiceHelper = AppComponent.getInstance().getSyncServiceHelper();
    private MaterialEditText currentPassword;
    private MaterialEditText newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_activity);
        currentPassword = (MaterialEditText) findViewById(R.id.editTextCurrentPassword);
        newPassword = (MaterialEditText) findViewById(R.id.editTextNewPassword);
        findViewById(R.id.buttonChangePassword).setOnClickListener(v -> {
            // Only the new password is checked for emptiness; an empty current password is still
            // hashed and sent, and the server's answer decides.
            if (newPassword.getText().length() == 0) {
                newPassword.setError(getString(R.string.error_empty_password));
                return;
            }
            syncServiceHelper.changePassword(new ChangePasswordModel(
                    PasswordHasher.hash(currentPassword.getText().toString()),
                    PasswordHasher.hash(newPassword.getText().toString())));
        });
        syncServiceHelper.addListener(this);
    }

    @Override
    protected void onDestroy() {
        syncServiceHelper.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // The listener receives every sync callback, so results of other actions are dropped by
        // comparing the "bundle_action" string.
        if (!"action_change_password".equals(resultData.getString("bundle_action"))) {
            return;
        }
        // Any result code other than 200 is shown as a wrong current password, whatever the cause.
        if (resultCode == 200) {
            // Keys are derived from the new password's plain text under the stored username, and
            // getApiKey() is dereferenced, so this path needs a stored account key. The toast and
            // finish run only in the callback, after key generation is done.
            syncServiceHelper.generateKeys(() -> {
                Toast.makeText(this, R.string.password_changed, Toast.LENGTH_LONG).show();
                finish();
            }, resultData, AppSettings.getInstance().getApiKey().getUsername(), newPassword.getText().toString());
        } else {
            currentPassword.setError(getString(R.string.error_wrong_password));
        }
    }
}
