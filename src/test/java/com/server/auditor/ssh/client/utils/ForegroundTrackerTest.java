package com.server.auditor.ssh.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForegroundTrackerTest {

    /**
     * The purchase dialog measures from the time the app last came to the foreground: recorded
     * when the first main activity is created, not when another one is.
     */
    @Test
    public void resumeTimeIsTakenWhenTheAppComesToTheForeground() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(NetworkUtils.getLastResumeTime(context));

        ForegroundTracker.onActivityCreated();
        Long first = NetworkUtils.getLastResumeTime(context);
        assertTrue(first > 0);

        Thread.sleep(5);
        ForegroundTracker.onActivityCreated();
        assertEquals(first, NetworkUtils.getLastResumeTime(context));

        ForegroundTracker.onActivityDestroyed();
        ForegroundTracker.onActivityDestroyed();
        Thread.sleep(5);
        ForegroundTracker.onActivityCreated();
        assertTrue(NetworkUtils.getLastResumeTime(context) > first);
        ForegroundTracker.onActivityDestroyed();
    }
}
