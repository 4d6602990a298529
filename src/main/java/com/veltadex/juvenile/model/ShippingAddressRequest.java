package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * It has the same fields as ShippingAddress except id. Any field not set stays null when sent.
 */
public class ShippingAddressRequest {
    @c_2(a="address") private String address;
    @c_2(a="city") private String city;
    @c_2(a="name") private String name;
    @c_2(a="phone_number") private String phoneNumber;
    @c_2(a="province") private String province;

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
