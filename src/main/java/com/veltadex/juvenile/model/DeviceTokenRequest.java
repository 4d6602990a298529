/*
 * Request body that sends a single device token under "device_token".
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class DeviceTokenRequest {

    @SerializedName("device_token")
    private String deviceToken;

    public void setDeviceToken(final String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
