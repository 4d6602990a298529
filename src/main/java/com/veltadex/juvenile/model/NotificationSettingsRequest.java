/*
 * Write-only counterpart of NotificationSettings using the same two keys; a flag never set stays
 * null and Gson omits it, so the JSON then carries only the other key.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class NotificationSettingsRequest {
    @SerializedName("is_receive_follow") private Boolean isReceiveFollow;
    @SerializedName("is_receive_recommend") private Boolean isReceiveRecommend;

    public void setIsReceiveFollow(Boolean isReceiveFollow) {
        this.isReceiveFollow = isReceiveFollow;
    }

    public void setIsReceiveRecommend(Boolean isReceiveRecommend) {
        this.isReceiveRecommend = isReceiveRecommend;
    }
}
