/*
 * Request body with a single device_id value, set before Gson writes it out.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class DeviceRequest {
    @SerializedName("device_id") private String deviceId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
