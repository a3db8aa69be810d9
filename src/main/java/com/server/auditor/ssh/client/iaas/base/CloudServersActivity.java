/*
 * Accepts only the "action_aws" intent action, sets the import title and hosts AwsImportFragment2
 * in content_frame.
 */
package com.server.auditor.ssh.client.iaas.base;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.iaas.aws.fragments.AwsImportFragment2;

/**
 * Imports cloud servers as hosts: action "action_aws" shows the EC2 import. There is no other
 * provider's import in the app, so any other action (the profile's "action_do") ends the screen at
 * once.
 */
public class CloudServersActivity extends SshBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check comes before setContentView, so a rejected intent never inflates a layout.
        // finish followed by return ends onCreate early.
        if (!"action_aws".equals(getIntent().getAction())) {
            finish();
            return;
        }
        setContentView(R.layout.cloud_servers_activity);
        setTitle(R.string.import_aws_hosts);
        // This runs only on first creation. After recreation the manager restores the fragment,
        // and replacing it would discard that fragment's state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, AwsImportFragment2.newInstance(true))
                    .commit();
        }
    }
}
