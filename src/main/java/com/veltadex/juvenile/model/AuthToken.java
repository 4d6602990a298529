package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * Read-only; both tokens are null unless filled from outside this class.
 */
public class AuthToken {
    @c_2(a="token") private String token;
    @c_2(a="user_token") private String userToken;

    public String getToken() {
        return token;
    }

    public String getUserToken() {
        return userToken;
    }
}
