/*
 * Builds Retrofit proxies of SyncRestInterface, each over its own OkHttpClient whose interceptor
 * rewrites every outgoing request. The public factories differ in which credential header they add
 * and whether Gson writes null fields. The credential is an ApiKey as "ApiKey …", the stored key
 * as "Token …", a push token, or none, and all factories append the four device headers. Each
 * factory builds its interceptor, then gets the 60-second timeouts and a Retrofit instance whose
 * base URL is read from shared preferences at that moment. A changed URL therefore reaches only
 * interfaces created afterwards.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.google.gson.GsonBuilder;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDeviceHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {

    private static final String sAuthorizationHeader = "Authorization";
    private static final String sXDeviceTokenHeader = "X-SA-DEVICE-TOKEN";
    private static final String sXDevicePushToken = "X-SA-DEVICE-PUSH-TOKEN";
    private static final String sXDeviceOsVersion = "X-SA-DEVICE-OS-VERSION";
    private static final String sXDeviceType = "X-SA-DEVICE-TYPE";
    private static final String sXDeviceAppVersion = "X-SA-DEVICE-APP-VERSION";

    /**
     * The server's address is kept in the default preferences under this key; without it the
     * default below is used.
     */
    public static final String PREF_BASE_URL = "api_base_url";
    /**
     * Retrofit rejects a base URL that does not end in a slash, so this default and any stored
     * override must keep the trailing '/'.
     */
    private static final String DEFAULT_BASE_URL = "https://api.example/";

    /**
     * Formats are filled once, when an interface is created; a key "abc" gives "ApiKey abc" here
     * and "Token abc" with the v3 format.
     */
    private static final String API_KEY_FORMAT = "ApiKey %s";
    private static final String API_KEY_FORMAT_v3 = "Token %s";
    public static boolean LOG_NETWORK = true;
    /**
     * Seconds, applied as both the read and the connect timeout; the write timeout keeps the
     * OkHttp default.
     */
    private static final int TIMEOUT = 60;

    /**
     * The header value is fixed when this is called, so an interface from here keeps sending that
     * credential after the key changes; request a new one instead. Null fields are written into
     * JSON bodies.
     */
    public static SyncRestInterface getAuthSyncRestInterface(final ApiKey api_key) {
        final String auth = String.format(API_KEY_FORMAT, api_key.getAuthorization());

        OkHttpClient.Builder okClient = new OkHttpClient.Builder();
        okClient.addInterceptor(chain -> {
            Request original = chain.request();
            Request.Builder b = original.newBuilder();
            // header() replaces any Authorization value the call already set, while the device
            // headers below are appended.
            b.header(sAuthorizationHeader, auth).method(original.method(), original.body());

            addDeviceHeaders(b);

            Request request = b.build();
            return chain.proceed(request);
        });
        addLoggingInterceptors(okClient);
        return createRetrofitInterface(okClient);
    }

    /**
     * Sends the push token instead of an Authorization header; with a null token that header is
     * left out and the request otherwise goes out unchanged. Null fields are omitted from JSON
     * bodies.
     */
    public static SyncRestInterface getAuthSyncRestInterface(final String push_token) {
        final String token = push_token;
        OkHttpClient.Builder okClient = new OkHttpClient.Builder();
        okClient.addInterceptor(chain -> {
            Request original = chain.request();
            Request.Builder b = original.newBuilder();
            if (token != null) {
                b.header(sXDevicePushToken, token)
                        .method(original.method(), original.body());
            }

            addDeviceHeaders(b);

            Request request = b.build();
            return chain.proceed(request);
        });

        addLoggingInterceptors(okClient);
        return createRetrofitInterfaceWithoutSerializeNulls(okClient);
    }

    /**
     * Same credential as the ApiKey overload above, but a body field left null is absent from the
     * JSON instead of sent as null.
     */
    public static SyncRestInterface getAuthSyncRestInterfaceWithoutSerializeNulls(final ApiKey api_key) {
        final String auth = String.format(API_KEY_FORMAT, api_key.getAuthorization());

        OkHttpClient.Builder okClient = new OkHttpClient.Builder();
        okClient.addInterceptor(chain -> {
            Request original = chain.request();
            Request.Builder b = original.newBuilder()
                    .header(sAuthorizationHeader, auth)
                    .method(original.method(), original.body());

            addDeviceHeaders(b);

            Request request = b.build();
            return chain.proceed(request);
        });
        addLoggingInterceptors(okClient);
        return createRetrofitInterfaceWithoutSerializeNulls(okClient);
    }

    /**
     * No credential header, only the device headers. Timeouts are set on the builder here and
     * again when the client is built, with the same values.
     */
    public static SyncRestInterface getRegularSyncRestInterface() {
        OkHttpClient.Builder okClient = new OkHttpClient.Builder();
        buildHttpClientTimeout(okClient);

        okClient.addInterceptor(chain -> {
            Request original = chain.request();
            Request.Builder b = original.newBuilder()
                    .method(original.method(), original.body());

            addDeviceHeaders(b);

            Request request = b.build();
            return chain.proceed(request);
        });

        addLoggingInterceptors(okClient);
        return createRetrofitInterface(okClient);
    }

    public static SyncRestInterface getRestInterfacev3() {
        // Reads the key stored in AppSettings at call time and uses the Token scheme rather than
        // ApiKey.
        final String auth = String.format(API_KEY_FORMAT_v3, AppSettings.getInstance().getApiKey().getKey());

        OkHttpClient.Builder okClient = new OkHttpClient.Builder();
        okClient.addInterceptor(chain -> {
            Request original = chain.request();
            Request.Builder b = original.newBuilder()
                    .header(sAuthorizationHeader, auth)
                    .method(original.method(), original.body());

            addDeviceHeaders(b);

            Request request = b.build();
            return chain.proceed(request);
        });
        addLoggingInterceptors(okClient);
        return createRetrofitInterface(okClient);
    }

    private static void addLoggingInterceptors(OkHttpClient.Builder okClient) {
    }

    /**
     * Runs inside each interceptor, so device values are read anew for every request. addHeader
     * appends rather than replaces, so a call that already carries one of these headers sends it
     * twice.
     */
    private static void addDeviceHeaders(Request.Builder b) {
        MobileDeviceHelper helper = new MobileDeviceHelper();
        b.addHeader(sXDeviceTokenHeader, helper.getToken())
                .addHeader(sXDeviceOsVersion, helper.getOsVersion())
                .addHeader(sXDeviceType, helper.getType())
                .addHeader(sXDeviceAppVersion, helper.getAppVersion());
    }

    private static SyncRestInterface createRetrofitInterface(OkHttpClient.Builder okClient) {
        // Building here freezes the interceptors added so far; anything added to the builder
        // afterwards does not reach this client.
        OkHttpClient client = buildHttpClientTimeout(okClient);
        return getRetrofitBuilder()
                .client(client)
                .build()
                .create(SyncRestInterface.class);
    }

    private static SyncRestInterface createRetrofitInterfaceWithoutSerializeNulls(OkHttpClient.Builder okClient) {
        OkHttpClient client = buildHttpClientTimeout(okClient);
        return getRetrofitBuilderWithoutSerializeNulls()
                .client(client)
                .build()
                .create(SyncRestInterface.class);
    }

    private static OkHttpClient buildHttpClientTimeout(OkHttpClient.Builder okClient) {
        return okClient
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    private static String getBaseUrl() {
        // Read on every Retrofit build; falls back to the default when the preference is absent.
        return AppComponent.getInstance().getSharedPreferences().getString(PREF_BASE_URL, DEFAULT_BASE_URL);
    }

    private static Retrofit.Builder getRetrofitBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // With this, a field holding null is sent as "field": null; without it, as in the builder
        // below, the key is dropped entirely.
        gsonBuilder.serializeNulls();
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
    }

    private static Retrofit.Builder getRetrofitBuilderWithoutSerializeNulls() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
    }

    /**
     * A bare Retrofit with the same base URL and null-writing Gson but the default OkHttpClient,
     * so none of the headers or timeouts above apply to it.
     */
    public static Retrofit getRetrofit() {
        return getRetrofitBuilder().build();
    }
}
