package com.veltadex.juvenile.model;

import com.google.a.a.c_2;

public class ExchangePrizeRequest {
    @c_2(a="address_info") private ShippingAddressRequest addressInfo;
    @c_2(a="prize_id") private Integer prizeId;

    /**
     * This keeps the given object by reference, so changes made after setting it show in this
     * request.
     */
    public void setAddressInfo(ShippingAddressRequest addressInfo) {
        this.addressInfo = addressInfo;
    }

    public void setPrizeId(Integer prizeId) {
        this.prizeId = prizeId;
    }
}
