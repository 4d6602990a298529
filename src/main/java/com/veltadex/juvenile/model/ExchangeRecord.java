/*
 * Read-only record of one exchange as parsed from JSON: when it was created, a score, the user
 * uid, and the prize both as prize_id and as a nested Prize object.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ExchangeRecord {
    @SerializedName("created_at") private String createdAt;
    @SerializedName("prize") private Prize prize;
    @SerializedName("prize_id") private Integer prizeId;
    @SerializedName("score") private Integer score;
    @SerializedName("uid") private String uid;

    public String getCreatedAt() {
        return createdAt;
    }

    public Prize getPrize() {
        return prize;
    }

    public Integer getPrizeId() {
        return prizeId;
    }

    public Integer getScore() {
        return score;
    }

    public String getUid() {
        return uid;
    }

}
