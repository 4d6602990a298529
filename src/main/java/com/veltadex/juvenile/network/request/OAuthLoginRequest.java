/*
 * Request body with a code and an oauth2_type string, sent by OAuthService.oauthLogin; unset
 * fields are null and Gson omits them.
 */
package com.veltadex.juvenile.network.request;

import com.google.gson.annotations.SerializedName;

public class OAuthLoginRequest {
    @SerializedName("code") private String code;
    @SerializedName("oauth2_type") private String oauth2Type;

    public void setCode(String code) {
        this.code = code;
    }

    public void setOauth2Type(String oauth2Type) {
        this.oauth2Type = oauth2Type;
    }
}
