package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Read-only. left, curUserExchangeCount and score are boxed, so null is distinct from zero.
 * prizeValue is a String, not a number.
 */
public class Prize {
    @c_2(a="avatar_url") private String avatarUrl;
    @c_2(a="cur_user_exchange_count") private Integer curUserExchangeCount;
    @c_2(a="description") private String description;
    @c_2(a="id") private Integer id;
    @c_2(a="left") private Integer left;
    @c_2(a="name") private String name;
    @c_2(a="prize_type") private String prizeType;
    @c_2(a="prize_value") private String prizeValue;
    @c_2(a="score") private Integer score;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Integer getCurUserExchangeCount() {
        return curUserExchangeCount;
    }

    public String getDescription() {
        return description;
    }

    public Integer getId() {
        return id;
    }

    public Integer getLeft() {
        return left;
    }

    public String getName() {
        return name;
    }

    public String getPrizeType() {
        return prizeType;
    }

    public String getPrizeValue() {
        return prizeValue;
    }

    public Integer getScore() {
        return score;
    }

}
