package com.server.auditor.ssh.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
        System.setProperty("start.args", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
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
                        throw new IllegalArgumentException(args[i]);
                }
            }
            Application app = RuntimeEnvironment.getApplication();
            // Installed just now, as on a device the first start follows the install.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                    System.currentTimeMillis();
            AccountServer server = AccountServer.start(0);
            try {
                AppComponent.getInstance().getSharedPreferences().edit()
                        .putString(RetrofitHelper.PREF_BASE_URL, "http://127.0.0.1:" + server.port() + "/").commit();
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                if (action != null) {
                    intent = new Intent(action);
                } else if (connect != null) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(connect));
                }
                SshNavigationDrawerActivity main = MainScreen.launch(intent).get();
                if (section != null) {
                    MainScreen.open(main, section.replace('_', ' '));
                }
                if (connect != null) {
                    follow(app);
                }
                View top = topWindow();
                System.out.print(MainScreen.texts(top));
                MainScreen.png(top, new File(png));
            } finally {
                server.close();
            }
        }

        /** Starts the app's screens that were asked for during five seconds, as Android would. */
        @SuppressWarnings("unchecked")
        private static void follow(Application app) throws Exception {
            for (int i = 0; i < 50; i++) {
                Intent next;
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null) {
                        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                        MainScreen.settle(Robolectric.buildActivity(screen, next).setup().get().getWindow().getDecorView());
                    }
                }
                MainScreen.settle(topWindow());
                Thread.sleep(100);
            }
        }

        private static View topWindow() {
            String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
            return WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]);
        }
    }
}
