package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Read-only. The counts and score are boxed Integers that may be null, and null is distinct from
 * zero.
 */
public class UserProfile {
    @c_2(a="avatar") private ImageUrls avatar;
    @c_2(a="collect_count") private Integer collectCount;
    @c_2(a="follow_count") private Integer followCount;
    @c_2(a="gender") private String gender;
    @c_2(a="nickname") private String nickname;
    @c_2(a="score") private Integer score;
    @c_2(a="support_count") private Integer supportCount;
    @c_2(a="uid") private String uid;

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
