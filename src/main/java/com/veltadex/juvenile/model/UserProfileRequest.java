package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Write-only; only gender and nickname can be sent.
 */
public class UserProfileRequest {
    @c_2(a="gender") private String gender;
    @c_2(a="nickname") private String nickname;

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
