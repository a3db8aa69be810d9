/*
 * Shows the on/off state stored under PREF_ENABLED and drives the sync service through the switch
 * flow. To turn it on, a phone dialog calls register2fa, a successful "action_2fa_register"
 * callback opens the code dialog, and the code goes to switch2fa(true). To turn it off, the code
 * dialog opens directly and the code goes to switch2fa(false). Results arrive through
 * onServiceCallback only while the view is attached, and a success stores the new state and
 * redraws.
 */
package com.server.auditor.ssh.client.fragments.userprofile.user2fa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.user.errormodels.UserLoginErrorModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

/**
 * The profile's two-factor sign-in row: whether it is on, and the button that turns it on (a phone
 * number, then the code sent to it) or off (a code).
 */
public class UserProfile2faLayout extends LinearLayout implements SyncCallbackResultReceiver {

    /** Whether two-factor sign-in is on, as the profile and the last switch told. */
    public static final String PREF_ENABLED = "SA_2FA_ENABLED";

    private final SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
    private final SyncServiceHelper syncServiceHelper = AppComponent.getInstance().getSyncServiceHelper();
    private final TwoFactorController controller;
    private final TextView status;
    private final Button switchButton;

    public UserProfile2faLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.user_2fa_layout, this);
        // The view must be inflated with an Activity context, since any other context makes this
        // cast throw ClassCastException.
        controller = new TwoFactorController((Activity) context);
        status = (TextView) findViewById(R.id.two_factor_status);
        switchButton = (Button) findViewById(R.id.two_factor_switch);
        switchButton.setOnClickListener(v -> onSwitchClicked());
        // The stored state is drawn at once, before any callback arrives.
        refresh();
    }

    public void refresh() {
        // A missing preference counts as off.
        boolean enabled = preferences.getBoolean(PREF_ENABLED, false);
        status.setText(enabled ? R.string.two_factor_on : R.string.two_factor_off);
        switchButton.setText(enabled ? R.string.two_factor_turn_off : R.string.two_factor_turn_on);
    }

    private void onSwitchClicked() {
        // The stored flag, not the button label, picks the flow. The two agree only because
        // refresh runs after every change.
        if (preferences.getBoolean(PREF_ENABLED, false)) {
            requestCode(false);
            return;
        }
        View layout = inflate(getContext(), R.layout.edit_text_dialog, null);
        MaterialEditText phone = (MaterialEditText) layout.findViewById(R.id.editTextDialog);
        phone.setHint(R.string.two_factor_phone_hint);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.two_factor_code_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) ->
                        syncServiceHelper.register2fa(phone.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void requestCode(boolean on) {
        controller.requestAuthCode(code -> {
            // The button is disabled before the request so a second code cannot be sent while the
            // first is checked. The matching setLoading(false) comes in onServiceCallback.
            controller.setLoading(true);
            syncServiceHelper.switch2fa(on, code);
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered only while attached, so a detached view never receives
        // results. Results that arrive while it is detached are not seen.
        syncServiceHelper.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        syncServiceHelper.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // A missing action defaults to empty, which matches no branch, so unrelated callbacks are
        // ignored.
        String action = resultData.getString("bundle_action", "");
        // A failed register does nothing here: no code dialog opens and no error is shown.
        if (action.equals("action_2fa_register") && resultCode == 200) {
            requestCode(true);
        } else if (action.equals("action_2fa_enable") || action.equals("action_2fa_disable")) {
            controller.setLoading(false);
            if (resultCode == 200) {
                controller.reset();
                // The new state follows from which action succeeded: enable stores true and
                // disable stores false.
                preferences.edit().putBoolean(PREF_ENABLED, action.equals("action_2fa_enable")).apply();
                refresh();
            } else {
                // Gson returns null for a null or empty body, and passing null to setError clears
                // the field's error, so no text is shown.
                UserLoginErrorModel error = new Gson().fromJson(resultData.getString("bundle_error_body"),
                        UserLoginErrorModel.class);
                controller.showError(error == null ? null : error.getAuthyError());
            }
        }
    }
}
