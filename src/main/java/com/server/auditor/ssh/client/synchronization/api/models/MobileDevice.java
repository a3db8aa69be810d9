/*
 * Request body that Gson builds from one flag; the constructor sets it and nothing reads it back.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * The device record sent to api/v3/device/current/: whether this device is the account's active
 * one (the device itself is named by the request's device header).
 */
public class MobileDevice {

    /**
     * activateDevice always sends true.
     */
    @SerializedName("is_active")
    private boolean active;

    public MobileDevice(boolean active) {
        this.active = active;
    }
}
