package com.veltadex.juvenile.network.request;

import com.google.a.a.c_2;

/**
 * Write-only; a field left unset stays null when sent.
 */
public class PhoneLoginRequest {
    @c_2(a="phone_number") private String phoneNumber;
    @c_2(a="verify_code") private String verifyCode;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
