/*
 * Read-only Gson model of an author profile nested in article payloads. It holds identity, avatar,
 * follow flag, tags and the fan, article and support counters. Gson fills the private fields by
 * reflection from each @SerializedName key, which is why there are no setters. Any key missing
 * from the payload leaves its field null.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuthorDetail {

    /**
     * Holds the image in two sizes through ImageUrls, while defaultAvatar is a plain string kept
     * beside it.
     */
    @SerializedName("avatar")
    private ImageUrls avatar;

    /**
     * Boxed Boolean that is null when the key is absent, so unboxing it directly in a condition
     * would throw.
     */
    @SerializedName("current_user_is_followed")
    private Boolean currentUserIsFollowed;

    @SerializedName("default_avatar")
    private String defaultAvatar;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("introduction")
    private String introduction;

    @SerializedName("id")
    private Integer id;

    /**
     * This key ends in "counts", plural, unlike "final_support_count" in ArticleItem. The strings
     * must stay exactly as written.
     */
    @SerializedName("final_support_counts")
    private Integer finalSupportCounts;

    /**
     * Null rather than empty when the key is absent, so callers iterating it must check first.
     */
    @SerializedName("tags")
    private List<TagCount> tags;

    @SerializedName("title")
    private String title;

    @SerializedName("fans_counts")
    private Integer fansCounts;

    @SerializedName("official_certification")
    private String officialCertification;

    /**
     * The plural "article_counts" key matches FollowedAuthor, and the two fields must be changed
     * together.
     */
    @SerializedName("article_counts")
    private Integer articleCounts;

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

    public Integer getFansCounts() {
        return fansCounts;
    }

    public Integer getFinalSupportCounts() {
        return finalSupportCounts;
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
