package com.server.auditor.ssh.client;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The base of the app's screens: an AppCompat activity with the app's theme from the manifest.
 */
public abstract class SshBaseFragmentActivity extends AppCompatActivity {

    /** The screen's root view and the view group its content layout went into. */
    protected View rootView;
    protected ViewGroup contentView;

    /** Shows the layout as the screen's content; screens that wrap it in a frame override this. */
    protected void setContentLayout(int layout) {
        setContentView(layout);
    }

    protected void bindRootView(View rootView, ViewGroup contentView) {
        this.rootView = rootView;
        this.contentView = contentView;
    }
}
