/*
 * Request body pairing a prize id with a shipping address; Gson writes the address as a nested
 * JSON object under address_info and leaves out any null field.
 */
package com.veltadex.juvenile.model;

import com.google.gson.annotations.SerializedName;

public class ExchangePrizeRequest {
    @SerializedName("address_info") private ShippingAddressRequest addressInfo;
    @SerializedName("prize_id") private Integer prizeId;

    public void setAddressInfo(ShippingAddressRequest addressInfo) {
        this.addressInfo = addressInfo;
    }

    public void setPrizeId(Integer prizeId) {
        this.prizeId = prizeId;
    }
}
