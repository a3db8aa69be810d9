/*
 * Carries the purchase token, the sku and the package name under snake_case keys. All three are
 * set once by the constructor and are never read back in this class.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The body of the POST to api/v3/subscription/: a store purchase for the server to check and add
 * to the account.
 */
public class RestoreSubscription {

    @SerializedName("purchase_token")
    private String purchaseToken;

    @SerializedName("sku")
    private String sku;

    @SerializedName("package_name")
    private String packageName;

    public RestoreSubscription(String purchaseToken, String sku, String packageName) {
        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.packageName = packageName;
    }
}
