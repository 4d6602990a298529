// Stand-in for Huawei HMS Core push (not served): no HMS Core is present, so getToken gives the empty
// string (the SDK's answer when no token is available) and deleteToken has nothing to delete.
package com.huawei.hms.aaid;

import android.content.Context;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext());
    }

    /**
     * Declares no ApiException here, unlike HMS Core's getToken.
     */
    public String getToken(String appId, String scope) {
        return "";
    }

    public void deleteToken(String appId, String scope) {
    }
}
