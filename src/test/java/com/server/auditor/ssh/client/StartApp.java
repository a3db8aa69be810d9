/*
 * Command-line entry that runs the app inside Robolectric by handing its arguments to a single
 * JUnit test and turning the test result into the process exit code. The test reads the arguments
 * back from a system property and points the app's API base URL at a loopback account server. It
 * then launches the main screen with the chosen intent and, if asked, opens a drawer section or
 * follows the activities a connect link starts. Finally it prints the texts of the top activity's
 * windows and renders the topmost one to a PNG. The server is closed however the run ends.
 */
package com.server.auditor.ssh.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.accountserver.AccountServer;

/**
 * The start command (see the README): starts the app as Android would, with Robolectric as its
 * host: the application, then the launcher activity through its lifecycle, with the account server
 * replacement on loopback as the app's API. Prints the texts the screen shows and saves a PNG of
 * it (target/screen.png unless --png FILE). Arguments: --action ACTION (the intent's action),
 * --section TITLE (a drawer item, opened as a person would), --connect URI (an ssh:// or telnet://
 * link, opened as a view intent; the screens the app starts then are followed).
 */
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore cannot pass arguments to a test, so they travel joined by single spaces in a
        // system property that start() splits again; a value containing a space therefore arrives
        // as two tokens.
        System.setProperty("start.args", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        // Each failure's stack trace goes to standard error; the exit status is 0 only when the
        // test passed.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app's run inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Start {

        @Test
        public void start() throws Exception {
            String action = null;
            String section = null;
            String connect = null;
            String png = "target/screen.png";
            // Arguments are read as flag/value pairs; with no arguments the split yields one empty
            // token, which the loop skips, and a trailing flag with no value is ignored because i
            // + 1 must stay in range.
            String[] args = System.getProperty("start.args", "").trim().split("\\s+");
            for (int i = 0; i + 1 < args.length; i += 2) {
                switch (args[i]) {
                    case "--action":
                        action = args[i + 1];
                        break;
                    case "--section":
                        section = args[i + 1];
                        break;
                    case "--connect":
                        connect = args[i + 1];
                        break;
                    case "--png":
                        png = args[i + 1];
                        break;
                    default:
                        // An unknown flag fails the test, so the process exits with 1.
                        throw new IllegalArgumentException(args[i]);
                }
            }
            Application app = RuntimeEnvironment.getApplication();
            AccountServer server = AccountServer.start(0);
            try {
                // commit() rather than apply(), so the loopback URL is written before the main
                // screen is launched.
                AppComponent.getInstance().getSharedPreferences().edit()
                        .putString(RetrofitHelper.PREF_BASE_URL, "http://127.0.0.1:" + server.port() + "/").commit();
                // The launcher intent is the default; --action wins over --connect when both are
                // given, and --connect becomes a view intent on the parsed URI.
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                if (action != null) {
                    intent = new Intent(action);
                } else if (connect != null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(connect));
                }
                SshNavigationDrawerActivity main = MainScreen.launch(intent).get();
                if (section != null) {
                    // Underscores stand for spaces, since a space would split the title into
                    // separate arguments; e.g. --section A_B opens the drawer item titled "A B".
                    MainScreen.open(main, section.replace('_', ' '));
                }
                // Started activities are followed only with --connect; otherwise the main screen
                // is the one captured.
                Activity top = connect != null ? follow(app, main) : main;
                // The screen's windows: the activity's and its dialogs', bottom to top.
                View shown = null;
                for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                    View window = WindowManagerGlobal.getInstance().getRootView(name);
                    // A window belongs to the top activity when it is its decor view or its
                    // context unwraps to that activity, which catches its dialogs; each later
                    // match overwrites shown, so all matching windows are printed but the PNG is
                    // of the topmost.
                    if (window == top.getWindow().getDecorView() || owner(window.getContext()) == top) {
                        System.out.print(MainScreen.texts(window));
                        shown = window;
                    }
                }
                MainScreen.png(shown, new File(png));
            } finally {
                server.close();
            }
        }

        /**
         * Starts the app's screens that were asked for during five seconds, as Android would; returns
         * the last one.
         */
        @SuppressWarnings("unchecked")
        private static Activity follow(Application app, Activity top) throws Exception {
            // 50 rounds with a 100 ms sleep give the roughly five seconds; each round first drains
            // every queued start, so an activity that starts another during its own setup is
            // caught in the same round.
            for (int i = 0; i < 50; i++) {
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    // Intents with no explicit component are skipped, since there is no class to
                    // build.
                    if (next.getComponent() != null) {
                        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                        top = Robolectric.buildActivity(screen, next).setup().get();
                    }
                }
                // Each round settles the current top's view before sleeping, so a screen built in
                // this round is settled too.
                MainScreen.settle(top.getWindow().getDecorView());
                Thread.sleep(100);
            }
            return top;
        }

        private static Activity owner(Context context) {
            // Walks the ContextWrapper chain down to the first Activity; a context that is neither
            // yields null, which never equals the top activity.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            return context instanceof Activity ? (Activity) context : null;
        }
    }
}
