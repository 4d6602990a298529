/*
 * Write-only address body with the same keys as ShippingAddress minus id; ExchangePrizeRequest
 * nests one under address_info.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ShippingAddressRequest {
    @SerializedName("address") private String address;
    @SerializedName("city") private String city;
    @SerializedName("name") private String name;
    @SerializedName("phone_number") private String phoneNumber;
    /**
     * Each setter only stores its value; no format check is made on the phone number or any other
     * field, and a field never set is left out of the JSON.
     */
    @SerializedName("province") private String province;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
