/*
 * Minimal author reference of id, nickname and avatar, listed inside Category. Gson sets each
 * field from its key and leaves it null when the key is absent.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class AuthorSummary {

    @SerializedName("avatar")
    private ImageUrls avatar;

    @SerializedName("id")
    private Integer id;

    @SerializedName("nickname")
    private String nickname;

    public ImageUrls getAvatar() {
        return avatar;
    }

    public Integer getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }
}
