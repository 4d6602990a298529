/*
 * Describes one prize as parsed from JSON: name, description, image URL, type and value strings, a
 * score, how many are left and how many the current user has exchanged. All fields are read-only
 * after parsing.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class Prize {
    @SerializedName("avatar_url") private String avatarUrl;
    @SerializedName("cur_user_exchange_count") private Integer curUserExchangeCount;
    @SerializedName("description") private String description;
    @SerializedName("id") private Integer id;
    /**
     * The JSON key left maps to this Integer; it is null, not zero, when the key is absent.
     */
    @SerializedName("left") private Integer left;
    @SerializedName("name") private String name;
    @SerializedName("prize_type") private String prizeType;
    @SerializedName("prize_value") private String prizeValue;
    @SerializedName("score") private Integer score;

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
