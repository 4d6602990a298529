/*
 * Read-only result holding one followed flag, which is null when the key is missing.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class FollowStatus {
    @SerializedName("followed") private Boolean followed;

    public Boolean getFollowed() {
        return followed;
    }
}
