package com.veltadex.juvenile.network.request;

import com.google.a.a.c_2;

/**
 * Write-only: it has setters and no getters, and unset fields stay null.
 */
public class OAuthLoginRequest {
    @c_2(a="code") private String code;
    @c_2(a="oauth2_type") private String oauth2Type;

    public void setCode(String code) {
        this.code = code;
    }

    public void setOauth2Type(String oauth2Type) {
        this.oauth2Type = oauth2Type;
    }
}
