/*
 * Lighter author model that RankItem nests, with the same identity, avatar, certification and
 * follow keys as AuthorDetail but no tags or counters. Gson fills it by reflection, and absent
 * keys stay null.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class AuthorInfo {

    @SerializedName("introduction")
    private String introduction;

    @SerializedName("avatar")
    private ImageUrls avatar;

    @SerializedName("default_avatar")
    private String defaultAvatar;

    @SerializedName("nickname")
    private String nickname;

    /**
     * Boxed Boolean that is null when the key is missing, so compare with Boolean.TRUE rather than
     * unboxing.
     */
    @SerializedName("current_user_is_followed")
    private Boolean currentUserIsFollowed;

    @SerializedName("id")
    private Integer id;

    @SerializedName("title")
    private String title;

    /**
     * Kept as the raw string sent, and nothing here turns it into a flag.
     */
    @SerializedName("official_certification")
    private String officialCertification;

    public ImageUrls getAvatar() {
        return avatar;
    }

    public Boolean getCurrentUserIsFollowed() {
        return currentUserIsFollowed;
    }

    public String getDefaultAvatar() {
        return defaultAvatar;
    }

    public Integer getId() {
        return id;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOfficialCertification() {
        return officialCertification;
    }

    public String getTitle() {
        return title;
    }
}
