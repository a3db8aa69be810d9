/*
 * Holds the username and key pair the server answers at login. Gson fills it by the serialized
 * names, Parcel carries it in result bundles and saveToPreferences stores it. The same pair builds
 * the authorization value.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The account key the login calls return. It travels in result bundles as a Parcelable and is kept
 * in the preferences under the two keys below.
 */
public class ApiKey implements Parcelable {

    /**
     * logout removes this preference key and PREF_KEY; getUserProfile may overwrite this one
     * alone.
     */
    public static final String PREF_USERNAME = "api_key_username";
    public static final String PREF_KEY = "api_key";

    @SerializedName("username")
    private String username;

    @SerializedName("key")
    private String key;

    public ApiKey(String username, String key) {
        this.username = username;
        this.key = key;
    }

    /**
     * Reads in the order writeToParcel writes: the username, then the key.
     */
    protected ApiKey(Parcel in) {
        username = in.readString();
        key = in.readString();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getKey() {
        return key;
    }

    /**
     * The "username:key" pair that RetrofitHelper sends after the "ApiKey" scheme.
     */
    public String getAuthorization() {
        // A null username or key appears in the result as the text "null".
        return username + ":" + key;
    }

    /**
     * Puts both values into the editor and returns it, so the caller chooses apply or commit.
     */
    public SharedPreferences.Editor saveToPreferences(SharedPreferences.Editor editor) {
        // Nothing is written until the caller commits or applies; generateKeys chains two removals
        // before its commit.
        return editor.putString(PREF_USERNAME, username).putString(PREF_KEY, key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(key);
    }

    /**
     * Rebuilds each instance through the Parcel constructor.
     */
    public static final Creator<ApiKey> CREATOR = new Creator<ApiKey>() {
        @Override
        public ApiKey createFromParcel(Parcel in) {
            return new ApiKey(in);
        }

        @Override
        public ApiKey[] newArray(int size) {
            return new ApiKey[size];
        }
    };
}
