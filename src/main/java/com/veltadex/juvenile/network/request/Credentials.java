/*
 * Gson fills the three fields from the login reply. There are no setters, so values exist only as
 * parsed, and a missing key leaves its getter returning null.
 */
package com.veltadex.juvenile.network.request;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to a login. The session token is tokenType, a space, then accessToken.
 */
public class Credentials {
    @SerializedName("token_type") private String tokenType;
    @SerializedName("access_token") private String accessToken;
    @SerializedName("account_id") private String accountId;

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountId() {
        return accountId;
    }
}
