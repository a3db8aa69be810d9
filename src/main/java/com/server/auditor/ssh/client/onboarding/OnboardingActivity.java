/*
 * A screen built in code, with the offer text and one button; the result is all the caller gets
 * back. Pressing back leaves the default RESULT_CANCELED, so only the button signals acceptance.
 */
package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * The trial offer: what the Pro features and the free trial give, and a button that answers
 * RESULT_OK, on which the caller opens the trial registration.
 */
public class OnboardingActivity extends AppCompatActivity {

    public static void start(Activity activity, int requestCode) {
        // Same as startForResult: the result still goes to requestCode in the calling activity.
        startForResult(activity, requestCode);
    }

    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, OnboardingActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView page = new TextView(this);
        page.setText(R.string.onboarding_pro_page);
        layout.addView(page);
        Button startTrial = new Button(this);
        startTrial.setText(R.string.onboarding_start_trial);
        startTrial.setOnClickListener(v -> {
            // The result is set before finish so that it is the one delivered to the caller.
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(startTrial);
        setContentView(layout);
    }
}
