/*
 * Request body with a phone number and verify code for PhoneService.phoneLogin; both are plain
 * strings with no format check here.
 */
package com.veltadex.juvenile.network.request;

import com.google.gson.annotations.SerializedName;

public class PhoneLoginRequest {
    @SerializedName("phone_number") private String phoneNumber;
    @SerializedName("verify_code") private String verifyCode;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }
}
