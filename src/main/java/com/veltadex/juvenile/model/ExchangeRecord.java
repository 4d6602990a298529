package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * It holds both prize and prizeId, and nothing here checks that they match. score may be null.
 */
public class ExchangeRecord {
    @c_2(a="created_at") private String createdAt;
    @c_2(a="prize") private Prize prize;
    @c_2(a="prize_id") private Integer prizeId;
    @c_2(a="score") private Integer score;
    @c_2(a="uid") private String uid;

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
