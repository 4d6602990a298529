package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Read-only; either flag may be null, which is distinct from false.
 */
public class NotificationSettings {
    @c_2(a="is_receive_follow") private Boolean isReceiveFollow;
    @c_2(a="is_receive_recommend") private Boolean isReceiveRecommend;

    public Boolean getIsReceiveFollow() {
        return isReceiveFollow;
    }

    public Boolean getIsReceiveRecommend() {
        return isReceiveRecommend;
    }
}
