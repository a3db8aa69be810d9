/*
 * A write-only body: both hashes are set once through the constructor and sent under snake_case
 * keys, and nothing reads them back.
 */
package com.server.auditor.ssh.client.synchronization.api.models.changepassword;

import com.google.gson.annotations.SerializedName;

/**
 * The body of the POST to api/v3/user/password/: the hashes of the current and the new password.
 */
public class ChangePasswordModel {

    @SerializedName("old_password")
    private String oldPassword;

    @SerializedName("new_password")
    private String newPassword;

    public ChangePasswordModel(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
