/*
 * Application entry point that stores itself in a static field for getAppContext and sets up, in
 * order, Fresco, AppComponent and then AppSettings over the component's preferences.
 */
package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

public class TermiusApplication extends Application {

    private static TermiusApplication sInstance;

    public static TermiusApplication getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Fresco.initialize(this);
        AppComponent.initialize(this);
        // Must come after AppComponent.initialize; otherwise getInstance would still return null
        // here.
        AppSettings.initialize(AppComponent.getInstance().getSharedPreferences());
    }
}
