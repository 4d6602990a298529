/*
 * Request body with an author id and a follow flag; a value never set stays null and Gson's
 * defaults omit it.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class FollowRequest {
    @SerializedName("author_id") private Integer authorId;
    @SerializedName("follow") private Boolean follow;

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    public void setFollow(Boolean follow) {
        this.follow = follow;
    }
}
