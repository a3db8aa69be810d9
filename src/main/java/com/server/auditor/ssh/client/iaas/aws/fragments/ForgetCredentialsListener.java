/*
 * Relays a click in the forget-credentials dialog to AwsBucketsFragment.onForgetConfirmed, which
 * clears the stored and in-memory keys and reopens the import screen.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.content.DialogInterface;

final class ForgetCredentialsListener implements DialogInterface.OnClickListener {
    private final AwsBucketsFragment fragment;

    ForgetCredentialsListener(AwsBucketsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onForgetConfirmed(dialog, which);
    }
}
