/*
 * Gson serializes this into a JSON object whose only key is device_id. With Gson's default
 * settings, a null id leaves the key out entirely.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body carrying only "device_id". It has a setter and no getter.
 */
public class WatchedArticlesSyncRequest {

    @SerializedName("device_id")
    private String deviceId;

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }
}
