package com.server.auditor.ssh.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTrackerTest {

    /**
     * The purchase dialog measures from the time the app last came to the foreground: recorded
     * when the first main screen is created, not when another one is, nor when a rotation makes it
     * again.
     */
    @Test
    public void resumeTimeIsTakenWhenTheAppComesToTheForeground() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(NetworkUtils.getLastResumeTime(context));

        ActivityController<SshNavigationDrawerActivity> screen = MainScreen.launch();
        Long first = NetworkUtils.getLastResumeTime(context);
        assertTrue(first > 0);

        Thread.sleep(5);
        screen.recreate();
        MainScreen.launch();
        assertEquals(first, NetworkUtils.getLastResumeTime(context));

        MainScreen.closeAll();
        Thread.sleep(5);
        MainScreen.launch();
        assertTrue(NetworkUtils.getLastResumeTime(context) > first);
        MainScreen.closeAll();
    }
}
