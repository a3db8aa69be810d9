/*
 * Exercises S3 buckets in the file browser against an in-memory s3proxy server on loopback, with
 * the app's S3 endpoint preference pointed at it. startServer starts the proxy with fixed keys,
 * storeKeys writes encrypted keys to shared preferences, showBrowser hosts an SftpFragment in a
 * bare activity, and openBuckets opens a pane's host picker on its second tab. The first test
 * picks a bucket and sends a file up and back down, running the AWS TransferService by hand
 * through runTransfers. The second test stores a wrong secret and checks the errors on the
 * credentials screen. Every activity built here goes into started and is torn down in stopServer
 * before the proxy stops.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import static com.server.auditor.ssh.client.sftp.fragments.SftpBrowserTest.await;
import static com.server.auditor.ssh.client.sftp.fragments.SftpBrowserTest.awaitRows;
import static com.server.auditor.ssh.client.sftp.fragments.SftpBrowserTest.idle;
import static com.server.auditor.ssh.client.sftp.fragments.SftpBrowserTest.list;
import static com.server.auditor.ssh.client.sftp.fragments.SftpBrowserTest.row;
import static com.server.auditor.ssh.client.sftp.fragments.SftpBrowserTest.rows;
import static com.server.auditor.ssh.client.sftp.fragments.SftpBrowserTest.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.services.s3.AmazonS3Client;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.sftp.adapters.SftpHostPickerActivity;
import com.server.auditor.ssh.client.sftp.aws.S3Clients;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * S3 buckets of the stored keys, on an S3-compatible server (s3proxy, in memory) on loopback: the
 * host picker's bucket list, a bucket browsed as a pane, and the credentials screen for wrong keys.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class S3BucketsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects each controller that showBrowser and openBuckets build, so stopServer can tear them
     * down in order.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private S3Proxy proxy;
    /**
     * Built from the first start intent and then reused for every later start, as one running
     * service would be.
     */
    private Service transfers;

    @Before
    public void startServer() throws Exception {
        // The device pane lists and writes files in storage, so the test grants this permission
        // before any pane opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The "transient" jclouds provider keeps blobs in memory, so every test starts with no
        // buckets.
        BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        proxy = S3Proxy.builder().blobStore(context.getBlobStore())
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret")
                .endpoint(URI.create("http://127.0.0.1:0")).build();
        proxy.start();
        // start can return before the server is ready, so the state is polled every 10 ms until it
        // reads STARTED.
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        // commit writes the endpoint synchronously, so it is in place before any S3 client is
        // created.
        AppComponent.getInstance().getSharedPreferences().edit()
                .putString(S3Clients.PREF_ENDPOINT, "http://127.0.0.1:" + proxy.getPort()).commit();
    }

    @After
    public void stopServer() throws Exception {
        for (ActivityController<?> controller : started) {
            // Activities are torn down before the proxy stops, so no pane is still talking to a
            // stopped server.
            controller.pause().stop().destroy();
        }
        proxy.stop();
    }

    private static void storeKeys(String access, String secret) {
        // The keys are stored encrypted with CryptoHelper under the names the picker reads them
        // from.
        CryptoHelper crypto = new CryptoHelper();
        AppComponent.getInstance().getSharedPreferences().edit()
                .putString("key_access_s3", crypto.encrypt(access))
                .putString("key_secret_s3", crypto.encrypt(secret)).commit();
    }

    /** The S3 library's transfer service, run as Android would for each start it asks for. */
    private void runTransfers() {
        Intent intent;
        // Robolectric only records service starts, so this loop drains every queued start and
        // delivers each one by hand.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (transfers == null) {
                // Only the first intent builds and creates the service; onCreate is not repeated
                // for later starts.
                transfers = Robolectric.buildService(TransferService.class, intent).create().get();
            }
            transfers.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Searches depth-first, root included, and returns every match, because more than one
     * RecyclerView with this id can be in the picker's window.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, int id) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.getId() == id) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type, id));
            }
        }
        return found;
    }

    /** The host picker of the pane, on its S3 tab. */
    private SftpHostPickerActivity openBuckets(SftpBrowserTest.BrowserActivity activity, SftpFileFragment pane,
                                               ShadowActivity.IntentForResult[] request) {
        // Clicking the pane's host area starts the picker for a result; request[0] keeps that
        // request so the result can be delivered back later.
        pane.getView().findViewById(R.id.host_picker_root).performClick();
        request[0] = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<SftpHostPickerActivity> picker = Robolectric.buildActivity(SftpHostPickerActivity.class,
                request[0].intent).setup();
        started.add(picker);
        ((TabLayout) picker.get().findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        return picker.get();
    }

    private SftpBrowserTest.BrowserActivity showBrowser(SftpFragment browser) {
        ActivityController<SftpBrowserTest.BrowserActivity> controller =
                Robolectric.buildActivity(SftpBrowserTest.BrowserActivity.class).setup();
        started.add(controller);
        SftpBrowserTest.BrowserActivity activity = controller.get();
        // The activity gets a hand-built layout holding views with the R.id.tabLayout and
        // R.id.content_frame ids, and the fragment is added into the frame.
        LinearLayout root = new LinearLayout(activity);
        TabLayout tabs = new TabLayout(activity);
        tabs.setId(R.id.tabLayout);
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.content_frame);
        root.addView(tabs);
        root.addView(content);
        activity.setContentView(root);
        browser.setConnections(new ArrayList<>());
        // commitNow makes the fragment's views exist on return, so the panes can be used straight
        // away.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, browser).commitNow();
        return activity;
    }

    @Test
    public void theStoredKeysBucketsAreListedAndAFileGoesUpAndDownAgain() throws Exception {
        // The bucket is created through the same client factory the app uses, so it exists before
        // the picker lists buckets.
        AmazonS3Client client = S3Clients.create(new BasicAWSCredentials("access", "secret"));
        client.createBucket("photos");
        storeKeys("access", "secret");
        File notes = new File(storage(), "notes.txt");
        Files.write(notes.toPath(), "hello s3".getBytes(StandardCharsets.UTF_8));

        SftpFragment browser = new SftpFragment();
        SftpBrowserTest.BrowserActivity activity = showBrowser(browser);
        SftpFileFragment device = browser.leftPane;
        SftpFileFragment bucket = browser.rightPane;
        awaitRows(device, "notes.txt", true);

        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        SftpHostPickerActivity picker = openBuckets(activity, bucket, request);
        // A one-element array lets the lambda hand back the list it found.
        final RecyclerView[] buckets = new RecyclerView[1];
        await("buckets listed", () -> {
            for (RecyclerView list : find(picker.getWindow().getDecorView(), RecyclerView.class, R.id.recycler_view)) {
                if (list.getAdapter() != null && rows(list).contains("photos")) {
                    buckets[0] = list;
                }
            }
            return buckets[0] != null;
        });
        // The expected row order is exact, so any extra or reordered row fails the test.
        assertEquals("[US, photos]", rows(buckets[0]).toString());
        row(buckets[0], "photos").performClick();
        // Hands the picker's result code and intent back to the browser activity, in place of what
        // Android would do when the picker finishes.
        shadowOf(activity).receiveResult(request[0].intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        await("bucket shown", () -> "photos".equals(((android.widget.TextView) bucket.getView()
                .findViewById(R.id.hostTextView)).getText().toString()));

        // The long click starts the action mode, whose send action copies the selection to the
        // other pane.
        row(list(device), "notes.txt").performLongClick();
        ((SftpBrowserTest.BrowserActivity) activity).actionMode.getMenu().performIdentifierAction(R.id.send, 0);
        // The upload runs through TransferService, so each poll first delivers any queued service
        // starts and then checks the bucket pane.
        await("uploaded", () -> {
            runTransfers();
            return rows(list(bucket)).contains("notes.txt");
        });
        // Read back with the client directly, so the check does not depend on the app's own
        // listing.
        assertEquals("hello s3", client.getObjectAsString("photos", "notes.txt"));

        // Deleting the local copy first shows that the download writes the file again.
        assertTrue(notes.delete());
        row(list(bucket), "notes.txt").performLongClick();
        activity.actionMode.getMenu().performIdentifierAction(R.id.send, 0);
        await("downloaded", () -> {
            runTransfers();
            return notes.exists() && rows(list(device)).contains("notes.txt");
        });
        assertEquals("hello s3", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void wrongKeysShowTheCredentialsScreensError() throws Exception {
        // The secret differs from the "secret" the proxy expects, so every request is refused.
        storeKeys("access", "wrong");
        SftpFragment browser = new SftpFragment();
        SftpBrowserTest.BrowserActivity activity = showBrowser(browser);
        // Waits for the right pane's ".." row before opening its picker.
        awaitRows(browser.rightPane, "..", true);

        SftpHostPickerActivity picker = openBuckets(activity, browser.rightPane, new ShadowActivity.IntentForResult[1]);
        // With stored keys that are refused, the picker shows the credentials screen, which may
        // only appear after a round trip to the proxy.
        await("credentials screen", () -> picker.findViewById(R.id.view_buckets_button) != null);
        picker.findViewById(R.id.view_buckets_button).performClick();
        final MaterialEditText access = picker.findViewById(R.id.editForAccessKey);
        // The error is set only after the proxy refuses the request, so the test waits for it
        // instead of reading it straight away.
        await("keys refused", () -> access.getError() != null);
        assertEquals(app.getString(R.string.aws_s3_access_key_invalid), access.getError().toString());
        assertEquals(app.getString(R.string.aws_s3_secret_token_invalid),
                ((MaterialEditText) picker.findViewById(R.id.editForSecretKey)).getError().toString());
    }
}
