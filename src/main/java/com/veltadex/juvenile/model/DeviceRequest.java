package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Write-only; deviceId stays null until setDeviceId is called.
 */
public class DeviceRequest {
    @c_2(a="device_id") private String deviceId;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
