/*
 * Checks that Robolectric creates the manifest's application and that its static instance and
 * context accessors both return that same object.
 */
package com.server.auditor.ssh.client.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermiusApplicationTest {

    @Test
    public void manifestApplicationStartsAndServesItsContext() {
        Application application = RuntimeEnvironment.getApplication();
        // instanceof rather than an exact class check, because the running object is the
        // TestTermiusApplication subclass.
        assertTrue(application instanceof TermiusApplication);
        assertSame(application, TermiusApplication.getInstance());
        assertSame(application, TermiusApplication.getAppContext());
    }
}
