/*
 * Write-only vote body that pairs a device id string with an option id. Both are set through
 * setters before Gson serializes it.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class VoteRequest {

    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("option_id")
    private Integer optionId;

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOptionId(final Integer optionId) {
        this.optionId = optionId;
    }
}
