/*
 * Shows two file-browser panes, left and right, each connected to its own local, SSH or S3 target
 * through a shared SftpConstants manager. Each pane's chosen target is stored in a
 * ConnectionHolder. A delayed task then leads to connectFilesystems, which shows progress in each
 * pane and starts the connection with that pane's ConnectionCallback. ConnectionController builds
 * those callbacks: on success they hand the SftpController to the pane, and on disconnect or error
 * they fall back to a remembered or default connection through connectByType. The panes sit either
 * side by side or in a ViewPager with tabs, and both share one ActivityResultDispatcher.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.model.Bucket;
import com.valmenex.terminal.transport.core.types.FileLocation;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.pager.SftpPagerAdapter;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.CryptoHelper;
import com.server.auditor.ssh.client.fragments.containers.BaseContainerFragment;
import com.server.auditor.ssh.client.interfaces.SelectionActionListener;
import com.server.auditor.ssh.client.utils.PermissionHelper;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.server.auditor.ssh.client.utils.hosts.HostConfigurator;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostBucketWrapper;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.sftp.ActivityResultDispatcher;
import com.server.auditor.ssh.client.sftp.ConnectionCallback;
import com.server.auditor.ssh.client.sftp.SftpConstants;
import com.server.auditor.ssh.client.sftp.SftpController;
import com.server.auditor.ssh.client.sftp.dialogs.SftpDialogs;

import java.util.ArrayList;
import java.util.List;

public class SftpFragment extends BaseContainerFragment implements SelectionActionListener {

    /**
     * Replaced by fresh instances in onCreate. Identity matters here, because the setters and
     * callbacks pick a side by comparing with equals against these two fields.
     */
    protected SftpFileFragment leftPane = new SftpFileFragment();
    protected SftpFileFragment rightPane = new SftpFileFragment();
    protected ViewPager viewPager;
    private SftpConstants sftpManager;
    private ConnectionCallback leftCallback;
    private ConnectionCallback rightCallback;
    private ActivityResultDispatcher activityResultDispatcher;
    /**
     * Rebuilt in onCreate as left pane then right pane. The pager adapter, the hidden-files
     * setting and the activity result dispatcher all iterate this same list.
     */
    private final List<Fragment> panes = new ArrayList<>(2);
    private final ConnectionController connectionController = new ConnectionController();
    private final SftpDialogs sftpSettings = new SftpDialogs();
    /**
     * Holds what each pane connects to next: either a plain Connection or an S3Connection.
     * connectFilesystems reads it, and it is replaced whenever a pane switches target.
     */
    private ConnectionHolder leftConnection;
    private ConnectionHolder rightConnection;
    private TabLayout tabLayout;
    private Handler handler = new Handler();
    /**
     * The single queued delayed-connect task, kept so that a newer request or onStop can cancel
     * it. connectFilesystems clears it.
     */
    private Runnable pendingConnect;

    /**
     * The answer comes back through onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermission(int permissionRequestCode) {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
    }

    private void addPageListener(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any drag or settle of the pager closes an open host picker in both panes, so a
                // picker is not left open on a page that was scrolled away from.
                if (leftPane != null) {
                    leftPane.dismissHostPicker();
                }
                if (rightPane != null) {
                    rightPane.dismissHostPicker();
                }
            }
        });
    }

    /**
     * Checks only the left holder: a connect is scheduled once a left target has been set,
     * whatever the right holder holds.
     */
    private void reconnectIfConnected() {
        if (null != leftConnection) {
            scheduleConnect();
        }
    }

    /**
     * Debounces connection requests. Each call cancels the still-pending task and posts a new
     * SftpFragmentRefreshTask 500 ms later, so three setter calls within half a second leave only
     * one task queued.
     */
    private void scheduleConnect() {
        // Created lazily here; it stays null while the fragment has no activity.
        if (sftpManager == null) {
            initSftpManager();
        }
        if (handler == null) {
            return;
        }
        if (pendingConnect != null) {
            handler.removeCallbacks(pendingConnect);
        }
        pendingConnect = new SftpFragmentRefreshTask(this);
        handler.postDelayed(pendingConnect, 500);
    }

    private void initSftpManager() {
        if (getActivity() != null) {
            sftpManager = new SftpConstants(getActivity());
        }
    }

    /**
     * Called only when the inflated layout has a second container. Both panes are placed into
     * their containers in a single child-fragment transaction, replacing whatever those containers
     * held.
     */
    private void attachSecondPane() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.first_filesystem_fragment, leftPane);
        fragmentTransaction.replace(R.id.second_filesystem_fragment, rightPane);
        fragmentTransaction.commit();
    }

    public void openSftpPreferences() {
        sftpSettings.showSettingsDialog(getActivity(), new SftpDialogClickListener(this));
    }

    /**
     * Acts only on the positive button. Each pane keeps its sort order and switches only its
     * hidden-file variant to match the show_hidden_settings preference, which counts as true when
     * unset. Example: with the preference off, a pane in Size_show becomes Size_hide, and a pane
     * already in Abc_hide stays Abc_hide.
     */
    final void applyHiddenFilesSetting(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            for (Fragment fragment : panes) {
                // Starting value, kept only if the pane's mode matches none of the cases below.
                FileLocation fileLocation = FileLocation.Abc_show;
                if (prefs.getBoolean("show_hidden_settings", true)) {
                    switch (((SftpFileFragment) fragment).getShowMode()) {
                        case Abc_show:
                        case Size_show:
                            fileLocation = ((SftpFileFragment) fragment).getShowMode();
                            break;
                        case Abc_hide:
                            fileLocation = FileLocation.Abc_show;
                            break;
                        case Size_hide:
                            fileLocation = FileLocation.Size_show;
                            break;
                    }
                } else {
                    switch (((SftpFileFragment) fragment).getShowMode()) {
                        case Abc_hide:
                        case Size_hide:
                            fileLocation = ((SftpFileFragment) fragment).getShowMode();
                            break;
                        case Abc_show:
                            fileLocation = FileLocation.Abc_hide;
                            break;
                        case Size_show:
                            fileLocation = FileLocation.Size_hide;
                            break;
                    }
                }
                ((SftpFileFragment) fragment).setShowMode(fileLocation);
            }
        }
    }

    /**
     * Points both panes at the same connection, then schedules one debounced connect. Close-all
     * uses this with the default connection.
     */
    public void setConnection(Connection connection) {
        leftConnection = new ConnectionHolder(connection);
        rightConnection = new ConnectionHolder(connection);
        scheduleConnect();
    }

    /**
     * Picks the pane by identity. A pane that is neither leftPane nor rightPane changes no holder
     * but still schedules a connect.
     */
    public void setPaneConnection(SftpFileFragment pane, Connection connection) {
        if (pane.equals(leftPane)) {
            leftConnection = new ConnectionHolder(connection);
        } else if (pane.equals(rightPane)) {
            rightConnection = new ConnectionHolder(connection);
        }
        scheduleConnect();
    }

    /**
     * Does not schedule a connect. An entry fills the left holder while that holder lacks a plain
     * Connection, and otherwise fills the right holder. An entry with a null URI stands for the
     * default connection. Example: starting empty with [a, b, c], all URIs set, left gets a and
     * right ends on c, because each later entry overwrites the right holder.
     */
    public void setConnections(List<Connection> connections) {
        for (Connection connection : connections) {
            if (leftConnection == null || leftConnection.getConnection() == null) {
                if (connection.getUri() == null) {
                    leftConnection = new ConnectionHolder(SftpConstants.DEFAULT_CONNECTION);
                    continue;
                }
                leftConnection = new ConnectionHolder(connection);
            } else if (connection.getUri() == null) {
                rightConnection = new ConnectionHolder(SftpConstants.DEFAULT_CONNECTION);
            } else {
                rightConnection = new ConnectionHolder(connection);
            }
        }
        // Afterwards both holders have a plain Connection, the default when nothing suitable was
        // given. An empty list leaves both sides on the default, and an S3-only holder counts as
        // empty and is replaced.
        if (leftConnection == null || leftConnection.getConnection() == null) {
            leftConnection = new ConnectionHolder(SftpConstants.DEFAULT_CONNECTION);
        }
        if (rightConnection == null || rightConnection.getConnection() == null) {
            rightConnection = new ConnectionHolder(SftpConstants.DEFAULT_CONNECTION);
        }
    }

    /**
     * Sets the left target and resets the right one to the default; no connect is scheduled.
     */
    public void setLeftConnection(Connection connection) {
        leftConnection = new ConnectionHolder(connection);
        rightConnection = new ConnectionHolder(SftpConstants.DEFAULT_CONNECTION);
    }

    // Without a pager the left pane is asked first, the right one only if the left returns true.
    public boolean canNavigateUp() {
        boolean result;
        // With a pager, only the pane on the visible page answers, and page 0 is the left pane.
        if (viewPager != null) {
            if (viewPager.getCurrentItem() == 0) {
                result = leftPane.hostPickerBackPressed();
            } else {
                result = rightPane.hostPickerBackPressed();
            }
        } else {
            result = leftPane.hostPickerBackPressed();
            if (result) {
                result = rightPane.hostPickerBackPressed();
            }
        }
        return result;
    }

    /**
     * Uses the same pane selection as canNavigateUp, but asks whether a host picker can be popped.
     * In the layout without a pager, both panes must agree, and the right pane is not asked once
     * the left answers false.
     */
    public boolean canNavigateBack() {
        boolean result;
        if (viewPager != null) {
            if (viewPager.getCurrentItem() == 0) {
                result = leftPane.canPopHostPicker();
            } else {
                result = rightPane.canPopHostPicker();
            }
        } else {
            result = leftPane.canPopHostPicker();
            if (result) {
                result = rightPane.canPopHostPicker();
            }
        }
        return result;
    }

    /** The Delete key: the pane with a selection asks to delete it. */
    public void onDeleteKeyPressed() {
        leftPane.onDeleteKeyPressed();
        rightPane.onDeleteKeyPressed();
    }

    @Override
    public int getTitleResId() {
        return R.string.sftp_label;
    }

    /**
     * Selects both the layout and the panes' in-terminal flag. False here means the plain
     * sftp_fragment layout, which is still searched for a view_pager.
     */
    protected boolean isViewPagerLayout() {
        return false;
    }

    /**
     * Does nothing once the fragment is detached. For each side, a plain Connection is preferred,
     * then an S3 bucket when stored S3 keys exist; otherwise the holder is reset to the default
     * connection, which is then connected. Example: a holder built from an S3Connection, while the
     * key preferences decrypt to empty, falls through to the default.
     */
    final void connectFilesystems() {
        if (isAdded()) {
            // Marks the debounced request as used, so a later scheduleConnect has no stale task to
            // cancel.
            pendingConnect = null;

            if (leftConnection != null && leftConnection.getConnection() != null && leftCallback != null) {
                // Shows determinate progress in the pane and clears its listing before the manager
                // starts connecting.
                connectionController.openPaneConnection(leftPane, leftConnection.getConnection(), false);
                sftpManager.connect(leftConnection.getConnection(), leftConnection.getConnection()
                        .getId(), leftCallback);
            } else if (leftConnection != null && leftConnection.getS3Connection() != null
                    && leftCallback != null && leftConnection.hasS3Keys()) {
                connectionController.openPaneConnection(leftPane, new HostBucketWrapper(leftConnection.getS3Connection()), false);
                sftpManager.connectS3(leftConnection.getS3Connection().getAWSCredentials(), leftConnection.getS3Connection().getBucket(),
                        leftCallback);
            } else {
                // The holder is overwritten so that later reads see the default, and no progress
                // display is opened for this branch.
                leftConnection = new ConnectionHolder(SftpConstants.DEFAULT_CONNECTION);
                sftpManager.connect(leftConnection.getConnection(), leftConnection.getConnection()
                        .getId(), leftCallback);
            }

            if (rightConnection != null && rightConnection.getConnection() != null && rightCallback != null) {
                connectionController.openPaneConnection(rightPane, rightConnection.getConnection(), false);
                sftpManager.connect(rightConnection.getConnection(), rightConnection.getConnection()
                        .getId(), rightCallback);
            } else if (rightConnection != null && rightConnection.getS3Connection() != null
                    && rightCallback != null && rightConnection.hasS3Keys()) {
                connectionController.openPaneConnection(rightPane, new HostBucketWrapper(rightConnection.getS3Connection()), false);
                sftpManager.connectS3(rightConnection.getS3Connection().getAWSCredentials(), rightConnection.getS3Connection().getBucket(),
                        rightCallback);
            } else {
                rightConnection = new ConnectionHolder(SftpConstants.DEFAULT_CONNECTION);
                sftpManager.connect(rightConnection.getConnection(), rightConnection.getConnection()
                        .getId(), rightCallback);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dispatcher gets the result before the base class, so the panes' file actions can
        // handle it first.
        activityResultDispatcher.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fresh panes are built on every creation, so the list, callbacks and dispatcher never
        // refer to earlier instances. Clearing first keeps the list at exactly two entries.
        panes.clear();
        leftPane = new SftpFileFragment();
        leftPane.setInTerminal(isViewPagerLayout());
        rightPane = new SftpFileFragment();
        rightPane.setInTerminal(isViewPagerLayout());

        // Each callback is bound to one of these new pane instances, so callbacks must be created
        // after the panes and before any connect runs.
        leftCallback = connectionController.createCallback(leftPane);
        rightCallback = connectionController.createCallback(rightPane);
        connectionController.setStateListener(leftPane);
        connectionController.setStateListener(rightPane);

        // One dispatcher serves both panes and is given the same pane list that the pager adapter
        // uses.
        activityResultDispatcher = new ActivityResultDispatcher(this);
        leftPane.setFileActions(activityResultDispatcher);
        rightPane.setFileActions(activityResultDispatcher);
        panes.add(leftPane);
        panes.add(rightPane);

        activityResultDispatcher.setPanes(panes);

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sftp_menu, menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.getInstance()
                .sendScreenName("SFTP");
        // On phones, the activity's tab strip is visible only while this fragment is started;
        // onStop hides it again.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            getActivity().findViewById(R.id.tabLayout)
                    .setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.close_all_sftp);
        if (null != item) {
            // Close-all is enabled while the session manager holds any SFTP session or while
            // either holder targets an S3 bucket.
            item.setEnabled(SessionManager.getInstance().getSftpSessions().size() > 0 ||
                    (leftConnection != null && leftConnection.getS3Connection() != null) ||
                    (rightConnection != null && rightConnection.getS3Connection() != null));
        }
    }

    @Override
    public void onStop() {
        // Drops a queued connect so that it cannot fire after the fragment stops.
        if (pendingConnect != null) {
            handler.removeCallbacks(pendingConnect);
        }
        super.onStop();
        if (!getResources().getBoolean(R.bool.isTablet)) {
            getActivity().findViewById(R.id.tabLayout)
                    .setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        if (isViewPagerLayout()) {
            view = inflater.inflate(R.layout.sftp_view_pager_fragment, container, false);
        } else {
            view = inflater.inflate(R.layout.sftp_fragment, container, false);
        }

        // Null when the inflated layout has no view_pager; the navigation checks then ask both
        // panes.
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        if (viewPager != null) {
            viewPager.setSaveEnabled(false);
            addPageListener(viewPager);

            SftpPagerAdapter pagerAdapter = new SftpPagerAdapter(getChildFragmentManager());
            pagerAdapter.setFragments(panes);
            viewPager.setAdapter(pagerAdapter);

            // Tabs are wired to the activity's tab layout on phones, or whenever the pager layout
            // is used. Otherwise tabLayout stays null, which onConnected checks before touching
            // tabs.
            if (!getResources().getBoolean(R.bool.isTablet) || isViewPagerLayout()) {
                tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
                tabLayout.setupWithViewPager(viewPager);
            }
        }

        if (view.findViewById(R.id.second_filesystem_fragment) != null) {
            attachSecondPane();
        }
        // Connecting waits for storage permission. Without it, permission is requested, and
        // onRequestPermissionsResult calls reconnectIfConnected when the answer arrives.
        if (PermissionHelper.hasStoragePermission(getActivity())) {
            reconnectIfConnected();
        } else {
            requestStoragePermission(10);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the manager's connections when the fragment is destroyed. If the manager was
        // never created, there is nothing to close.
        super.onDestroy();
        if (null != sftpManager) {
            sftpManager.disconnectAll(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.sftp_preferences:
                openSftpPreferences();
                break;
            case R.id.close_all_sftp: {
                // Closes every SFTP session, then points both panes back at the default connection
                // through a debounced connect.
                SessionManager.getInstance().closeAllSftpSessions();
                setConnection(SftpConstants.DEFAULT_CONNECTION);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10: {
                reconnectIfConnected();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * One pane's target. Each constructor stores only its own argument and leaves the other field
     * null, which is how connectFilesystems tells a plain target from an S3 target.
     */
    public static class ConnectionHolder {

        private Connection connection = null;
        private S3Connection s3Connection = null;

        public ConnectionHolder(Connection connection) {
            this.connection = connection;
        }

        public ConnectionHolder(S3Connection s3Connection) {
            this.s3Connection = s3Connection;
        }

        public Connection getConnection() {
            return connection;
        }

        public S3Connection getS3Connection() {
            return s3Connection;
        }

        /**
         * Independent of the held target: on every call it reads and decrypts the two stored S3
         * key preferences. It returns true only when both decrypt to non-empty text.
         */
        public boolean hasS3Keys() {
            CryptoHelper cryptoHelper = new CryptoHelper();
            SharedPreferences sPref = AppComponent.getInstance().getSharedPreferences();
            String accessKey = cryptoHelper.decrypt(sPref.getString("key_access_s3", ""));
            String secretKey = cryptoHelper.decrypt(sPref.getString("key_secret_s3", ""));
            return !TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(secretKey);
        }
    }

    /**
     * Parcelable description of one S3 bucket, with the credentials and region needed to open it;
     * S3BucketLoader builds these. The parcel order is access key, secret key, bucket, then
     * region, and the Parcel constructor must read them in the same order that writeToParcel
     * writes them.
     */
    public static class S3Connection implements Parcelable{

        private String mAccessKey;
        private String mSecretKey;
        private Bucket mBucket;
        private String mRegionName;

        public S3Connection(String mAccessKey, String mSecretKey, Bucket mBucket, String mRegionName) {
            this.mBucket = mBucket;
            this.mRegionName = mRegionName;
            this.mAccessKey = mAccessKey;
            this.mSecretKey = mSecretKey;
        }

        protected S3Connection(Parcel in) {
            mAccessKey = in.readString();
            mSecretKey = in.readString();
            // The bucket travels with writeSerializable and readSerializable, so its class must
            // stay Serializable for the round trip to work.
            mBucket = (Bucket) in.readSerializable();
            mRegionName = in.readString();
        }

        public static final Creator<S3Connection> CREATOR = new Creator<S3Connection>() {
            @Override
            public S3Connection createFromParcel(Parcel in) {
                return new S3Connection(in);
            }

            @Override
            public S3Connection[] newArray(int size) {
                return new S3Connection[size];
            }
        };

        public BasicAWSCredentials getAWSCredentials() {
            return new BasicAWSCredentials(mAccessKey, mSecretKey);
        }

        public Bucket getBucket() {
            return mBucket;
        }

        public String getRegionName() {
            return mRegionName;
        }

        public void setBucket(Bucket mBucket) {
            this.mBucket = mBucket;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mAccessKey);
            dest.writeString(mSecretKey);
            dest.writeSerializable(mBucket);
            dest.writeString(mRegionName);
        }
    }

    /**
     * Builds each pane's callback and host-picker relay, and switches panes between targets. It
     * remembers the last connection each side reached, so that a failed attempt can fall back to
     * it.
     */
    class ConnectionController {
        /**
         * Set in onConnected. A lost connection resets it to the default, while a failed attempt
         * reconnects to it.
         */
        private Connection lastLeftConnection;
        private Connection lastRightConnection;

        private ConnectionCallback createCallback(@NonNull final SftpFileFragment fragment) {
            return new SftpFragmentConnectionOps(fragment);
        }

        /**
         * One pane's connection callback; a lost or failed connection is handled on the main
         * thread (ConnectionOpenTask, ConnectionRetryTask).
         */
        final class SftpFragmentConnectionOps implements ConnectionCallback {
                private final SftpFileFragment fragment;

                SftpFragmentConnectionOps(SftpFileFragment fragment) {
                    this.fragment = fragment;
                }

                @Override
                public void onDisconnected() {
                    // If no activity is attached, the event is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new ConnectionOpenTask(this, fragment));
                    }
                }

                /**
                 * Matches the bound pane against leftPane and rightPane and handles it as a lost
                 * connection. A pane matching neither is ignored.
                 */
                final void openConnection(SftpFileFragment fragment) {
                    if (fragment.equals(leftPane)) {
                        onConnectionLost(leftPane);
                    } else if (fragment.equals(rightPane)) {
                        onConnectionLost(rightPane);
                    }
                }

                @Override
                public void onError(final String string) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new ConnectionRetryTask(this, fragment));
                    }
                }

                /**
                 * Uses the same pane check as openConnection, but handles the pane as a failed
                 * attempt.
                 */
                final void retryConnection(SftpFileFragment fragment) {
                    if (fragment.equals(leftPane)) {
                        onConnectionFailed(leftPane);
                    } else if (fragment.equals(rightPane)) {
                        onConnectionFailed(rightPane);
                    }
                }

                /**
                 * Ignored once the fragment is detached. Records the controller's connection as
                 * this side's last good one, with any pane other than leftPane counted as right.
                 * It then hands the controller to the pane and re-wires the tabs, restoring the
                 * selected index because setupWithViewPager rebuilds them.
                 */
                @Override
                public void onConnected(final SftpController controller) {
                    if (isAdded()) {
                        if (fragment.equals(leftPane)) {
                            lastLeftConnection = controller.getConnection();
                        } else {
                            lastRightConnection = controller.getConnection();
                        }
                        fragment.setSftpController(controller);
                        if (tabLayout != null) {
                            int tabIndex = tabLayout.getSelectedTabPosition();
                            tabLayout.setupWithViewPager(viewPager);
                            viewPager.setCurrentItem(tabIndex, false);
                        }
                    }
                }

                /**
                 * A lost connection always falls back to the default. The remembered connection is
                 * also overwritten, so a later failure on this side retries the default too.
                 */
                final void onConnectionLost(@NonNull SftpFileFragment fragment) {
                    if (isAdded()) {
                        fragment.hideConnectionProgress();
                        if (fragment.equals(leftPane)) {
                            lastLeftConnection = SftpConstants.DEFAULT_CONNECTION;
                            connectByType(lastLeftConnection, fragment);
                        } else {
                            lastRightConnection = SftpConstants.DEFAULT_CONNECTION;
                            connectByType(lastRightConnection, fragment);
                        }
                    }
                }

                /**
                 * A failed attempt retries the last connection that succeeded on that side, or the
                 * default if none has. Example: the left pane was on host A and switching to host
                 * B fails, so the left pane reconnects to A.
                 */
                final void onConnectionFailed(@NonNull SftpFileFragment fragment) {
                    if (isAdded()) {
                        fragment.hideConnectionProgress();
                        if (fragment.equals(leftPane)) {
                            if (lastLeftConnection == null) {
                                lastLeftConnection = SftpConstants.DEFAULT_CONNECTION;
                            }
                            connectByType(lastLeftConnection, fragment);
                        } else {
                            if (lastRightConnection == null) {
                                lastRightConnection = SftpConstants.DEFAULT_CONNECTION;
                            }
                            connectByType(lastRightConnection, fragment);
                        }
                    }
                }
        }

        /**
         * Puts the pane into its connecting state, passing the target's URI and id and a
         * ConnectionConfirmRelay for this attempt. It then empties the pane's file list so old
         * entries are not shown meanwhile.
         */
        private void openPaneConnection(final SftpFileFragment fragment, final Connection connection, boolean indeterminate) {
            fragment.showConnectionProgress(connection.getUri(), connection.getId(),
                    new ConnectionConfirmRelay(this, connection, fragment), indeterminate);
            fragment.setEntries(new ArrayList<>());
        }


        /**
         * Closes the session whose id is the connection id cast to int, then reports an
         * auth-canceled error through the pane's callback so the usual error path runs. Any pane
         * other than leftPane is treated as the right one.
         */
        final void cancelAuth(Connection connection, SftpFileFragment fragment) {
            SessionManager.getInstance().closeSession((int) connection.getId(), true);
            if (fragment.equals(leftPane)) {
                leftCallback.onError(getString(R.string.toast_auth_canceled));
            } else {
                rightCallback.onError(getString(R.string.toast_auth_canceled));
            }
        }

        /**
         * Dispatches on the connection type. A local target connects without progress, SSH types
         * connect with indeterminate progress, and type none connects only when the object is an
         * S3 bucket wrapper. A type not listed here does nothing and leaves the pane as it was.
         */
        private void connectByType(Connection connection, SftpFileFragment fragment) {
            if(connection instanceof Host){
                // Host objects need configure() before their type is read.
                HostConfigurator.configure((Host) connection);
            }
            switch (connection.getType()) {
                case local:
                    connectDirect(fragment, connection, false);
                    break;
                case ssh:
                case both_ssh_telnet:
                    connectDirect(fragment, connection, true);
                    break;
                case none:
                    if(connection instanceof HostBucketWrapper){
                        connectS3Wrapper((HostBucketWrapper) connection, fragment);
                    }
                    break;
            }
        }

        /**
         * Stores the bucket in that side's holder so that a later connectFilesystems reuses it,
         * then starts the S3 connection with that side's callback.
         */
        private void connectS3Wrapper(HostBucketWrapper connection, SftpFileFragment fragment) {
            openPaneConnection(fragment, connection, true);
            if (fragment.equals(leftPane)) {
                leftConnection = new ConnectionHolder(connection.getS3Connection());
                sftpManager.connectS3(connection.getS3Connection().getAWSCredentials(), connection.getS3Connection().getBucket(),
                        leftCallback);
            } else {
                rightConnection = new ConnectionHolder(connection.getS3Connection());
                sftpManager.connectS3(connection.getS3Connection().getAWSCredentials(), connection.getS3Connection().getBucket(),
                        rightCallback);
            }
        }

        /**
         * With no host, nothing connects, and the pane's header path is reset to its current
         * directory.
         */
        final void connectHost(SftpFileFragment fragment,Host host){
            if (host == null) {
                fragment.getHeaderAdapter().setPath(fragment.getCurrentPath());
            } else {
                connectByType(host, fragment);
            }
        }

        private void setStateListener(SftpFileFragment fragment) {
            // Installs a HostSelectionRelay, bound to this controller and this pane, as the pane's
            // host-picker listener.
            fragment.setHostPickerListener(new HostSelectionRelay(this, fragment));
        }

        /**
         * Replaces the side's holder so that reconnects reuse this target, then connects through
         * the manager with that side's callback. Any pane other than leftPane is treated as the
         * right one.
         */
        private void connectDirect(SftpFileFragment fragment, Connection connection, boolean showProgress) {
            if(showProgress){
                openPaneConnection(fragment, connection, true);
            }
           if (fragment.equals(leftPane)) {
                leftConnection = new ConnectionHolder(connection);
                sftpManager.connect(connection, connection.getId(), leftCallback);
            } else {
                rightConnection = new ConnectionHolder(connection);
                sftpManager.connect(connection, connection.getId(), rightCallback);
            }
        }
    }
}
