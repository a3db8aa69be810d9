/*
 * A one-line screen: a TextView with the thanks text, built in code.
 */
package com.server.auditor.ssh.client.navigation.updater;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * Thanks the user once a store purchase went through.
 */
public class ThanksForSubscribing extends AppCompatActivity {

    public static void start(Context context) {
        // NEW_TASK lets this screen be started from a context that is not an activity, which the
        // platform otherwise refuses.
        context.startActivity(new Intent(context, ThanksForSubscribing.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView thanks = new TextView(this);
        thanks.setText(R.string.thanks_for_subscribing);
        setContentView(thanks);
    }
}
