/*
 * Holds one ok flag; isOk returns null when the key is absent, so unboxing it can throw.
 */
package com.veltadex.juvenile.network.request;

import com.google.gson.annotations.SerializedName;

public class VerifyCodeResponse {
    @SerializedName("ok") private Boolean ok;

    public Boolean isOk() {
        return ok;
    }
}
