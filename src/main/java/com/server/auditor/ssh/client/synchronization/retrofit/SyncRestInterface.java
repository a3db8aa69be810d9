/*
 * Declares the sync server's REST endpoints as Retrofit calls. RetrofitHelper supplies the base
 * URL, the Gson converter and the headers, so the same declarations serve both authenticated and
 * unauthenticated clients. Each method returns an unexecuted Call that the caller must run with
 * execute() or enqueue(). Call<Void> endpoints discard any response body.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkRequest;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryBulkResponse;
import com.server.auditor.ssh.client.synchronization.api.models.history.HistoryPageResponse;
import com.server.auditor.ssh.client.synchronization.api.models.user.AuthyToken;
import com.server.auditor.ssh.client.synchronization.api.models.user.CellPhoneModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.ChangeUsernameModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialFeedback;
import com.server.auditor.ssh.client.synchronization.api.models.user.TrialStatus;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserLoginModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserProfile;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserTrial;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface SyncRestInterface {

    @POST("api/v2/user/")
    Call<Void> postUser(@Body User user);

    /**
     * Returns the ApiKey whose getAuthorization() value the ApiKey-based factories in
     * RetrofitHelper put into the Authorization header.
     */
    @POST("/api/v3/login/")
    Call<ApiKey> login(@Body UserLoginModel userLoginModel);

    @GET("api/v2/account/email/confirm/")
    Call<Void> getEmailConfirmation();

    @POST("api/v3/password/reset/")
    Call<Void> postPasswordReset(@Body User user);

    /**
     * Answers with an ApiKey; since the helper fixes the header when an interface is created, an
     * interface built from an earlier key keeps sending that key.
     */
    @POST("api/v3/user/password/")
    Call<ApiKey> postUserChangePassword(@Body ChangePasswordModel changePasswordModel);

    @GET("api/v3/setting/mobile/")
    Call<SASettings> getMobileSettings();

    @PUT("api/v3/setting/mobile/")
    Call<Void> putSettings(@Body SASettings mobileSettings);

    @POST("api/v3/terminal/bulk/")
    Call<BulkModelFullData> postFullBulk(@Body BulkModel bulkModel);

    @GET("api/v3/terminal/bulk/")
    Call<BulkModelFullData> fullDataLastSynced(@Query("last_synced__gte") String lastSynced);

    @GET("api/v3/crypto/regenerate/")
    Call<CryptoSpec> getCryptoRegenerate();

    @POST("api/v3/device/")
    Call<MobileDevice> postMobileDevice(@Body MobileDevice mobileDevice);

    /**
     * Both paging parameters are boxed, so either can be null and is then left out of the query
     * string.
     */
    @GET("/api/v3/terminal/history/")
    Call<HistoryPageResponse> getHistoryPaginated(@Query("limit") Integer limit, @Query("offset") Integer offset);

    @POST("/api/v3/terminal/history/bulk/")
    Call<HistoryBulkResponse> postMultipleHistoryBulk(@Body HistoryBulkRequest historyBulkRequest);

    @DELETE("/api/v3/terminal/history/bulk/clear/")
    Call<Void> deleteAllHistory();

    /**
     * Uses PUT on the current device, unlike postMobileDevice, which POSTs to the device
     * collection.
     */
    @PUT("api/v3/device/current/")
    Call<Void> putDeviceActivationStatus(@Body MobileDevice mobileDevice);

    @POST("api/v3/trial/signup/")
    Call<Void> postTrialUser(@Body UserTrial userTrial);

    @GET("api/v3/trial/")
    Call<TrialStatus> getTrialStatus();

    @POST("api/v3/trial/feedback/")
    Call<Void> postTrialFeedback(@Body TrialFeedback trialFeedback);

    @GET("api/v3/account/profile/")
    Call<UserProfile> getUserProfile();

    @POST("api/v3/username/change/")
    Call<Void> postChangeUsername(@Body ChangeUsernameModel changeUsernameModel);

    /**
     * Unlike the change request above, the name travels in the query string, so it appears in the
     * URL.
     */
    @GET("api/v3/username/check/")
    Call<CheckUserName> checkUserName(@Query("username") String userName);

    @GET("api/v3/subscription/")
    Call<UserSubscription> getUserSubscription();

    /**
     * Same path as getUserSubscription but in the root-relative form, which differs only when the
     * base URL has a path.
     */
    @POST("/api/v3/subscription/")
    Call<Void> postSubscription(@Body RestoreSubscription restoreSubscription);

    @POST("/api/v3/2fa/register/")
    Call<Void> register2fa(@Body CellPhoneModel cellPhoneModel);

    @POST("/api/v3/2fa/enable/")
    Call<Void> enable2fa(@Body AuthyToken authyToken);

    @POST("/api/v3/2fa/disable/")
    Call<Void> disable2fa(@Body AuthyToken authyToken);
}
