package com.server.auditor.ssh.client.navigation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.utils.analytics.AbExperiment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The main screen started as Android's launcher starts it (or with another intent), and driven as
 * a person would: the drawer's toolbar button and items. Robolectric draws nothing by itself, so
 * the drawer's slides advance by drawing the window while the clock moves on.
 */
public final class MainScreen {

    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    private MainScreen() {
    }

    /** Starts the main screen with the launcher's intent. */
    public static ActivityController<SshNavigationDrawerActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static ActivityController<SshNavigationDrawerActivity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (installed.firstInstallTime == 0) {
            // Installed just now, as on a device the first start follows the install.
            installed.firstInstallTime = System.currentTimeMillis();
        }
        SharedPreferences preferences = AppComponent.getInstance().getSharedPreferences();
        if (!preferences.contains("key_purchase_flow_a_b_type")) {
            // Outside the A/B experiment (which would pick a group at random), so every start is alike.
            AbExperiment.resetAbGroup(preferences);
        }
        intent.setClass(app, SshNavigationDrawerActivity.class);
        ActivityController<SshNavigationDrawerActivity> controller =
                Robolectric.buildActivity(SshNavigationDrawerActivity.class, intent).setup();
        OPEN.add(controller);
        settle(controller.get().getWindow().getDecorView());
        return controller;
    }

    /**
     * Ends the main screens and the activities started through nextStarted still open, as Android
     * would when the user leaves them, then the sessions still open (at a test's end).
     */
    public static void closeAll() {
        for (ActivityController<?> controller : OPEN) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        OPEN.clear();
        for (int id : SessionManager.getInstance().getActiveSessionIds()) {
            SessionManager.getInstance().closeSession(id, false);
        }
    }

    /** Idles the main looper until the condition holds, ten seconds at the most. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(what, condition.call());
    }

    /** The intent of the next activity of this class that the app starts, skipping others started before it. */
    public static Intent nextStartedIntent(final Class<?> type) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        await("started " + type.getSimpleName(), () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next activity of this class that the app starts, built as Android would; closeAll ends it. */
    public static <T extends Activity> T nextStarted(Class<T> type) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, nextStartedIntent(type)).setup();
        OPEN.add(controller);
        return controller.get();
    }

    /** The controller of a screen that launch or nextStarted built, to recreate it as a rotation would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> controller : OPEN) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        return null;
    }

    /** Lets half a second of animations run. */
    public static void settle(View window) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(new Canvas(bitmap));
        }
    }

    /**
     * Opens the drawer with the toolbar's button, taps the item with this title (or else the first
     * holding it) and lets the drawer close.
     */
    public static Fragment open(SshNavigationDrawerActivity activity, String title) {
        View window = activity.getWindow().getDecorView();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getChildAt(toolbarButton(toolbar)).performClick();
        settle(window);
        View panel = (View) activity.findViewById(R.id.nav_view).getParent();
        ArrayList<View> found = new ArrayList<>();
        panel.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            // Further down the list: scrolled to as a person would.
            RecyclerView items = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.nav_view)).getChildAt(0);
            items.scrollToPosition(items.getAdapter().getItemCount() - 1);
            settle(window);
            panel.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        }
        if (found.isEmpty()) {
            throw new AssertionError("no drawer item " + title);
        }
        View item = found.get(0);
        for (View view : found) {
            if (((TextView) view).getText().toString().equalsIgnoreCase(title)) {
                item = view;
            }
        }
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        settle(window);
        return section(activity);
    }

    private static int toolbarButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getContentDescription() != null) {
                return i;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Taps the item of the main screen's add menu with this label and lets it open. */
    public static void tapAddItem(Activity activity, int label) {
        FloatingActionMenu menu = activity.findViewById(R.id.floating_action_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && activity.getString(label).equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no add button " + activity.getString(label));
    }

    /** The screen shown in the main screen's content. */
    public static Fragment section(SshNavigationDrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The row of a list that shows this text. */
    public static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty() && text.equals(((TextView) found.get(0)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts shown in this window, one a line, in the order of its views. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the window into a PNG file. */
    public static void png(View window, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
