package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

/**
 * This is the read-only counterpart of ShippingAddressRequest. It carries an id that the request
 * lacks; every field may be null.
 */
public class ShippingAddress {
    @c_2(a="address") private String address;
    @c_2(a="city") private String city;
    @c_2(a="id") private Integer id;
    @c_2(a="name") private String name;
    @c_2(a="phone_number") private String phoneNumber;
    @c_2(a="province") private String province;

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
