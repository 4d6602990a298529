package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

public class FollowRequest {
    @c_2(a="author_id") private Integer authorId;
    @c_2(a="follow") private Boolean follow;

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    /**
     * This is boxed; if left unset it stays null rather than false.
     */
    public void setFollow(Boolean follow) {
        this.follow = follow;
    }
}
