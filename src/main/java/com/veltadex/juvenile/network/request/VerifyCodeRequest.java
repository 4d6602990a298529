/*
 * Request body for PhoneService.verifyCode naming a phone number and a code_type string; unset
 * fields are left out of the JSON.
 */
package com.veltadex.juvenile.network.request;

import com.google.gson.annotations.SerializedName;

public class VerifyCodeRequest {
    @SerializedName("code_type") private String codeType;
    @SerializedName("phone_number") private String phoneNumber;

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
