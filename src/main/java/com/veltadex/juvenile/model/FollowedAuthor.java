/*
 * Gson model of an author in the user's follow list. It has AuthorDetail's identity, avatar, tags
 * and article-count keys plus the follow time, but no fan or support counters. Gson fills the
 * fields by reflection, and absent keys stay null.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FollowedAuthor {

    @SerializedName("introduction")
    private String introduction;

    @SerializedName("avatar")
    private ImageUrls avatar;

    @SerializedName("default_avatar")
    private String defaultAvatar;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("id")
    private Integer id;

    /**
     * Null rather than empty when "tags" is missing.
     */
    @SerializedName("tags")
    private List<TagCount> tags;

    @SerializedName("current_user_is_followed")
    private Boolean currentUserIsFollowed;

    @SerializedName("article_counts")
    private Integer articleCounts;

    /**
     * The follow time stays as the string sent, and nothing here parses it.
     */
    @SerializedName("follow_at")
    private String followAt;

    @SerializedName("title")
    private String title;

    /**
     * A raw string, as in AuthorDetail and AuthorInfo.
     */
    @SerializedName("official_certification")
    private String officialCertification;

    public Integer getArticleCounts() {
        return articleCounts;
    }

    public ImageUrls getAvatar() {
        return avatar;
    }

    public Boolean getCurrentUserIsFollowed() {
        return currentUserIsFollowed;
    }

    public String getDefaultAvatar() {
        return defaultAvatar;
    }

    public String getFollowAt() {
        return followAt;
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

    public List<TagCount> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }
}
