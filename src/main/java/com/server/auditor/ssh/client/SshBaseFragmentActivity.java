package com.server.auditor.ssh.client;

import android.support.v7.app.AppCompatActivity;

/**
 * The base of the app's screens: an AppCompat activity with the app's theme from the manifest.
 */
public abstract class SshBaseFragmentActivity extends AppCompatActivity {
}
