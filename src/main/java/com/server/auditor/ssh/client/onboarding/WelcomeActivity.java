/*
 * Marks the welcome as shown as soon as it opens. It then offers two buttons, each of which opens
 * LoginActivity with a different action and closes this screen.
 */
package com.server.auditor.ssh.client.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.loginregistration.LoginActivity;

/**
 * The first screen of a new install, shown once: a free trial or a login. Either screen's result
 * goes to the caller of this one.
 */
public class WelcomeActivity extends AppCompatActivity {

    public static final String WELCOME_SHOWN_KEY = "welcome_shown";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Written before any choice is made, so leaving the screen also counts as shown.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(WELCOME_SHOWN_KEY, true).apply();
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.addView(button(R.string.onboarding_start_trial, "sa_action_registration_for_trial"));
        buttons.addView(button(R.string.login_screen, "sa_action_login"));
        setContentView(buttons);
    }

    private Button button(int text, String action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class).setAction(action);
            // LoginActivity's answer goes straight to whoever started this screen. That works only
            // if the caller used startActivityForResult and this screen finishes. setFlags
            // replaces any flags set before it.
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            // Finished right away so that the result skips this screen.
            finish();
        });
        return button;
    }
}
