/*
 * Converts a ShippingAddress network model into a non-null DeliveryAddress and maps phoneNumber to
 * phone. A missing id becomes -1, and any other missing field becomes an empty string.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.ShippingAddress

data class DeliveryAddress(
    val id: Int = -1,
    val name: String = "",
    val phone: String = "",
    val province: String = "",
    val city: String = "",
    val address: String = ""
) {

    companion object {
        fun fromItem(item: ShippingAddress) =
            DeliveryAddress(
                id = item.id ?: -1,
                name = item.name ?: "",
                phone = item.phoneNumber ?: "",
                province = item.province ?: "",
                city = item.city ?: "",
                address = item.address ?: ""
            )

    }

}
