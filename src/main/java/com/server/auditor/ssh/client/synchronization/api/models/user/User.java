/*
 * Sends the credentials together with optional sign-up extras: an auth provider, a store purchase
 * (token, sku, package) and a promo code. Any extra that does not apply can be null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The registration body of api/v2/user/ (and the body of the password-reset request).
 */
public class User {

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    /**
     * Sent alongside password; this class does not compare the two.
     */
    @SerializedName("password_confirm")
    private String passwordConfirm;

    @SerializedName("auth_provider")
    private String authProvider;

    @SerializedName("purchase_token")
    private String purchaseToken;

    @SerializedName("sku")
    private String sku;

    @SerializedName("promo_code")
    private String promoCode;

    @SerializedName("package_name")
    private String packageName;

    /**
     * Every argument is stored as passed. Only username and password can be read back afterwards.
     */
    public User(String username, String password, String passwordConfirm, String authProvider,
                String purchaseToken, String sku, String promoCode, String packageName) {
        this.username = username;
        this.password = password;
        this.passwordConfirm = passwordConfirm;
        this.authProvider = authProvider;
        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.promoCode = promoCode;
        this.packageName = packageName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
