/*
 * Holds the AWS access key, secret key and region as LiveData shared by the import and bucket
 * screens, plus a flag for whether credentials should be persisted. On creation it decrypts the
 * keys stored in shared preferences under key_access_s3 and key_secret_s3 and starts the region at
 * us-east-1. storeCredentials encrypts the keys and writes them back under the same two names.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.crypto.CryptoHelper;

public class AwsCredentialsViewModel extends ViewModel {

    private MutableLiveData<String> accessKey = new MutableLiveData<>();
    private MutableLiveData<String> secretKey = new MutableLiveData<>();
    private MutableLiveData<String> region = new MutableLiveData<>();

    /**
     * Defaults to true; the import screen's switch toggles it, and it decides whether keys that
     * pass the check are written to preferences.
     */
    private boolean shouldSave = true;

    public AwsCredentialsViewModel() {
        super();
        CryptoHelper helper = new CryptoHelper();
        // A missing preference falls back to an empty string before decryption.
        String accessKey = helper.decrypt(AppComponent.getInstance().getSharedPreferences().getString("key_access_s3", ""));
        String secretKey = helper.decrypt(AppComponent.getInstance().getSharedPreferences().getString("key_secret_s3", ""));
        this.accessKey.setValue(accessKey);
        this.secretKey.setValue(secretKey);
        region.setValue("us-east-1");
    }

    public void storeCredentials(String key, String secret) {
        CryptoHelper helper = new CryptoHelper();
        String encodedKey = helper.encrypt(key);
        String encodedSecret = helper.encrypt(secret);
        AppComponent.getInstance().getSharedPreferences().edit()
                .putString("key_access_s3", encodedKey)
                .putString("key_secret_s3", encodedSecret)
                .apply();
    }

    public void setShouldSave(boolean shouldSave) {
        this.shouldSave = shouldSave;
    }

    public MutableLiveData<String> getAccessKey() {
        return accessKey;
    }

    public MutableLiveData<String> getSecretKey() {
        return secretKey;
    }

    public MutableLiveData<String> getRegion() {
        return region;
    }

    public boolean isShouldSave() {
        return shouldSave;
    }
}
