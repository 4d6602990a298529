/*
 * Maps a prize to a redeemable product, turning every missing field into -1, an empty string or 0,
 * and supplies a diff config that matches products by id and redraws them when any field differs.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.Prize
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil

data class RedeemProduct(
    val id: Int = -1,
    val name: String = "",
    val image: String = "",
    val description: String = "",
    val point: Int = 0,
    val priceType: String = "",
    val price: String = "",
    var inventory: Int = 0,
    var redeemedCount: Int = 0
) {
    companion object {
        fun fromItem(item: Prize): RedeemProduct {
            val productId = item.id ?: -1
            val name = item.name ?: ""
            val image = item.avatarUrl ?: ""
            val description = item.description ?: ""
            val point = item.score ?: 0
            val priceType = item.prizeType ?: ""
            val price = item.prizeValue ?: ""
            // Remaining stock comes from the prize's left count and redeemedCount from the current
            // user's exchange count, both 0 when absent.
            val inventory = item.left ?: 0
            val redeemedCount = item.curUserExchangeCount ?: 0
            return RedeemProduct(
                productId,
                name,
                image,
                description,
                point,
                priceType,
                price,
                inventory,
                redeemedCount
            )
        }

        fun createAsyncDiffer(): AsyncDifferConfig<RedeemProduct> =
            AsyncDifferConfig.Builder(RedeemProductDiffCallback()).build()

        class RedeemProductDiffCallback : DiffUtil.ItemCallback<RedeemProduct>() {
            override fun areItemsTheSame(oldItem: RedeemProduct, newItem: RedeemProduct): Boolean =
                oldItem.id == newItem.id

            // Data-class equality covers all nine fields, so a change in inventory alone counts as
            // changed content.
            override fun areContentsTheSame(oldItem: RedeemProduct, newItem: RedeemProduct): Boolean =
                oldItem == newItem
        }
    }
}
