/*
 * Two static helpers. show only asks for confirmation and calls the given listener on OK; it never
 * removes anything itself. forgetCredentials drops both stored AWS keys, so the caller's listener
 * must call it.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;

/**
 * Asks before the stored AWS keys are forgotten; forgetCredentials removes them.
 */
final class ForgetCredentialsDialog {

    private ForgetCredentialsDialog() {
    }

    static void show(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.forget_aws_credentials_message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    static void forgetCredentials() {
        // Both keys are removed in one edit. apply writes to disk in the background, but reads
        // made right after already see the change in memory.
        AppComponent.getInstance().getSharedPreferences().edit()
                .remove("key_access_s3")
                .remove("key_secret_s3")
                .apply();
    }
}
