/*
 * The number is sent exactly as given under "phone_number"; no formatting or check happens here.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

/**
 * The body of the POST to api/v3/2fa/register/: the phone number the codes go to.
 */
public class CellPhoneModel {

    @SerializedName("phone_number")
    private String phoneNumber;

    public CellPhoneModel(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
