package com.server.auditor.ssh.client.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * The onboarding screen, opened at a page. Only the page its callers open exists: 2, what the Pro
 * features and the free trial give.
 */
public class OnboardingActivity extends AppCompatActivity {

    public static final String EXTRA_PAGE = "page";
    public static final int REQUEST_CODE = 2;

    public static void start(Activity activity, int page) {
        activity.startActivity(new Intent(activity, OnboardingActivity.class).putExtra(EXTRA_PAGE, page));
    }

    public static void startForResult(Activity activity, int page) {
        activity.startActivityForResult(new Intent(activity, OnboardingActivity.class).putExtra(EXTRA_PAGE, page), REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView page = new TextView(this);
        page.setText(R.string.onboarding_pro_page);
        setContentView(page);
    }
}
