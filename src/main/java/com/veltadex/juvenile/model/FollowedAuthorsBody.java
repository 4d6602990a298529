/*
 * Request body that sends a list of AuthorIdBody entries under "followed_authors". The list is set
 * by reference, and Gson writes it out when serialized.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FollowedAuthorsBody {

    @SerializedName("followed_authors")
    private List<AuthorIdBody> followedAuthors;

    public void setFollowedAuthors(final List<AuthorIdBody> followedAuthors) {
        this.followedAuthors = followedAuthors;
    }
}
