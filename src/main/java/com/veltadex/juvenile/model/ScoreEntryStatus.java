/*
 * Gson model of one flag for whether the score entry can be opened. It is null when the key is
 * absent.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ScoreEntryStatus {

    @SerializedName("can_enter_my_score")
    private Boolean canEnterMyScore;

    public Boolean getCanEnterMyScore() {
        return canEnterMyScore;
    }
}
