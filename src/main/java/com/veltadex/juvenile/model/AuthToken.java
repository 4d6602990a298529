/*
 * Carries the two token strings read from a JSON response; either getter returns null when its key
 * is absent.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class AuthToken {
    @SerializedName("token") private String token;
    @SerializedName("user_token") private String userToken;

    public String getToken() {
        return token;
    }

    public String getUserToken() {
        return userToken;
    }
}
