/*
 * Builds no layout of its own. It sets the title, puts a PurchaseFlow for this activity into the
 * activity-scoped NavHeaderViewModel where the purchase dialog can read it, and shows that dialog.
 */
package com.server.auditor.ssh.client.navigation;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.billing.PurchaseDialogFragment;
import com.server.auditor.ssh.client.billing.PurchaseFlow;

/**
 * The premium features and their purchase as a screen of its own, titled for an ended trial when
 * it was opened for one.
 */
public class TermiusPremiumFeaturesListActivity extends AppCompatActivity {

    private static final String EXTRA_TRIAL_ENDED = "extra_trial_ended";

    public static void start(Context context, boolean trialEnded) {
        context.startActivity(new Intent(context, TermiusPremiumFeaturesListActivity.class)
                .putExtra(EXTRA_TRIAL_ENDED, trialEnded));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as false, which gives the go premium title.
        setTitle(getIntent().getBooleanExtra(EXTRA_TRIAL_ENDED, false) ? R.string.trial_ended : R.string.go_premium);
        // The flow is set on every creation, including after rotation, so it always belongs to the
        // current activity instance.
        ViewModelProviders.of(this).get(NavHeaderViewModel.class).getPurchaseFlow().setValue(new PurchaseFlow(this));
        // After recreation the fragment manager restores the dialog itself; showing it again here
        // would stack a second one.
        if (savedInstanceState == null) {
            new PurchaseDialogFragment().show(getSupportFragmentManager(), "dialog_purchase");
        }
    }
}
