/*
 * Read-only user profile parsed from JSON: uid, nickname, gender, an ImageUrls avatar, a score and
 * collect, follow and support counts.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class UserProfile {
    @SerializedName("avatar") private ImageUrls avatar;
    /**
     * The counts and score are boxed Integers and stay null when their keys are absent, so adding
     * or displaying them needs a null check first.
     */
    @SerializedName("collect_count") private Integer collectCount;
    @SerializedName("follow_count") private Integer followCount;
    @SerializedName("gender") private String gender;
    @SerializedName("nickname") private String nickname;
    @SerializedName("score") private Integer score;
    @SerializedName("support_count") private Integer supportCount;
    @SerializedName("uid") private String uid;

    public ImageUrls getAvatar() {
        return avatar;
    }

    public Integer getCollectCount() {
        return collectCount;
    }

    public Integer getFollowCount() {
        return followCount;
    }

    public String getGender() {
        return gender;
    }

    public String getNickname() {
        return nickname;
    }

    public Integer getScore() {
        return score;
    }

    public Integer getSupportCount() {
        return supportCount;
    }

    public String getUid() {
        return uid;
    }

}
