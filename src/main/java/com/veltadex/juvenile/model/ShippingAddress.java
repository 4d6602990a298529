/*
 * Read-only shipping address as returned in JSON, with an id plus name, phone number, province,
 * city and address strings.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ShippingAddress {
    @SerializedName("address") private String address;
    @SerializedName("city") private String city;
    /**
     * ShippingAddressRequest uses the same keys without id, so sending a stored address means
     * copying its values into a new request through the setters.
     */
    @SerializedName("id") private Integer id;
    @SerializedName("name") private String name;
    @SerializedName("phone_number") private String phoneNumber;
    @SerializedName("province") private String province;

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProvince() {
        return province;
    }

}
