/*
 * Request body that sends one author id under "author_id", and FollowedAuthorsBody wraps a list of
 * these.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class AuthorIdBody {

    @SerializedName("author_id")
    private Integer authorId;

    public void setAuthorId(final Integer authorId) {
        this.authorId = authorId;
    }
}
