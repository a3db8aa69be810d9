/*
 * Gives the application a real, empty native library folder under the cache directory before
 * handing over to TermiusApplication's own start-up.
 */
package com.server.auditor.ssh.client.app;

import java.io.File;

/**
 * The application in the tests (Robolectric takes "Test" + the manifest's application class when
 * it exists): Robolectric leaves the native library folder unset, which Fresco's library loader
 * reads on start, so it gets an empty one.
 */
public class TestTermiusApplication extends TermiusApplication {

    @Override
    public void onCreate() {
        File libraries = new File(getCacheDir(), "lib");
        libraries.mkdirs();
        // Set before super.onCreate(), which is where the library loader reads it; mkdirs() leaves
        // an existing folder as it is.
        getApplicationInfo().nativeLibraryDir = libraries.getPath();
        super.onCreate();
    }
}
