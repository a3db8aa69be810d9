/*
 * Runs registration and the username check through SyncServiceHelper.execute on the same worker,
 * using the regular interface without a key. A 401 from these calls therefore posts no
 * UnauthorizedApiResponseEvent. Each result reaches the listeners under its own "bundle_action".
 */
package com.server.auditor.ssh.client.synchronization;

import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserTrial;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import retrofit2.Response;

/**
 * The calls made before there is an account key: registration (plain or with a trial) and the
 * check whether a username is free. Their results reach the sync service's listeners.
 */
public class SynchronizationApiAdapter {

    private final SyncServiceHelper syncServiceHelper;

    public SynchronizationApiAdapter(SyncServiceHelper syncServiceHelper) {
        this.syncServiceHelper = syncServiceHelper;
    }

    public void registration(User user) {
        // Only the status and any error body are reported.
        syncServiceHelper.execute("action_registration", RetrofitHelper.getRegularSyncRestInterface(), false,
                (api, result) -> SyncServiceHelper.send(api.postUser(user), result).code());
    }

    public void registrationForTrial(User user) {
        // The trial call sends only the username and password of the user given.
        UserTrial trialUser = new UserTrial(user.getUsername(), user.getPassword());
        syncServiceHelper.execute("action_registration_for_trial", RetrofitHelper.getRegularSyncRestInterface(),
                false, (api, result) -> SyncServiceHelper.send(api.postTrialUser(trialUser), result).code());
    }

    /** Tells the listeners "bundle_result": true when the username is free. */
    public void checkUserName(String userName) {
        syncServiceHelper.execute("action_check_username", RetrofitHelper.getRegularSyncRestInterface(), false,
                (api, result) -> {
                    Response<CheckUserName> response = SyncServiceHelper.send(api.checkUserName(userName), result);
                    // The && leaves the body unread on a refusal, so a refused check reports
                    // false. If the call throws, the key is never put and the status is 0.
                    result.putBoolean("bundle_result", response.isSuccessful() && response.body().isAvailable());
                    return response.code();
                });
    }
}
