package com.veltadex.juvenile.network.request;

import com.google.a.a.c_2;

public class VerifyCodeResponse {
    @c_2(a="ok") private Boolean ok;

    /**
     * This is a boxed Boolean and may be null, so unboxing it directly can throw
     * NullPointerException.
     */
    public Boolean isOk() {
        return ok;
    }
}
