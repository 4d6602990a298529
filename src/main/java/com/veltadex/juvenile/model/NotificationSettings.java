/*
 * Read-only copy of two notification flags as returned in JSON; each getter yields null when its
 * key is missing, so check before unboxing.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class NotificationSettings {
    @SerializedName("is_receive_follow") private Boolean isReceiveFollow;
    @SerializedName("is_receive_recommend") private Boolean isReceiveRecommend;

    public Boolean getIsReceiveFollow() {
        return isReceiveFollow;
    }

    public Boolean getIsReceiveRecommend() {
        return isReceiveRecommend;
    }
}
