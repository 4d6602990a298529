/*
 * Write-only body carrying gender and nickname; a value left unset is null and Gson omits it from
 * the JSON.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class UserProfileRequest {
    @SerializedName("gender") private String gender;
    @SerializedName("nickname") private String nickname;

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
