package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

public class FollowStatus {
    @c_2(a="followed") private Boolean followed;

    /**
     * This may return null, and null is not the same as false.
     */
    public Boolean getFollowed() {
        return followed;
    }
}
