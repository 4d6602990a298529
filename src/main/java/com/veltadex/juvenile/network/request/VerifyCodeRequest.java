package com.veltadex.juvenile.network.request;

import com.google.a.a.c_2;

/**
 * Write-only; codeType and phoneNumber stay null until set.
 */
public class VerifyCodeRequest {
    @c_2(a="code_type") private String codeType;
    @c_2(a="phone_number") private String phoneNumber;

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
