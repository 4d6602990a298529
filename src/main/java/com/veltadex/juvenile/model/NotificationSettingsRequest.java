package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * It mirrors NotificationSettings. A setting that is never set stays null rather than false.
 */
public class NotificationSettingsRequest {
    @c_2(a="is_receive_follow") private Boolean isReceiveFollow;
    @c_2(a="is_receive_recommend") private Boolean isReceiveRecommend;

    public void setIsReceiveFollow(Boolean isReceiveFollow) {
        this.isReceiveFollow = isReceiveFollow;
    }

    public void setIsReceiveRecommend(Boolean isReceiveRecommend) {
        this.isReceiveRecommend = isReceiveRecommend;
    }
}
