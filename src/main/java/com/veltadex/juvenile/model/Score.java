/*
 * Gson model of a single integer score, null when "score" is absent.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class Score {

    @SerializedName("score")
    private Integer score;

    public Integer getScore() {
        return score;
    }
}
