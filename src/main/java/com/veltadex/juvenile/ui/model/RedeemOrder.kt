/*
 * Builds a redemption record from an exchange record, pairing the points spent with a product made
 * by RedeemProduct.fromItem. Missing fields become -1, empty strings or 0. The diff config keys
 * orders on the creation time, not the prize id, so two orders for one prize are different items.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.ExchangeRecord
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import org.threeten.bp.Instant

data class RedeemOrder(
    val prizeId: Int,
    val uid: String,
    val createAt: String,
    val costPoint: Int,
    val product: RedeemProduct
) {
    companion object {
        fun fromItem(item: ExchangeRecord): RedeemOrder {
            val prizeId = item.prizeId ?: -1
            val uid = item.uid ?: ""
            // The fallback is taken at conversion time, so converting the same record twice can
            // give different createAt values and therefore different diff items.
            val createAt = item.createdAt ?: Instant.now().toString()
            val costPoint = item.score ?: 0
            val product = RedeemProduct.fromItem(item.prize)
            return RedeemOrder(
                prizeId,
                uid,
                createAt,
                costPoint,
                product
            )
        }

        fun createAsyncDiffer(): AsyncDifferConfig<RedeemOrder> =
            AsyncDifferConfig.Builder(RedeemOrderDiffCallback()).build()

        class RedeemOrderDiffCallback : DiffUtil.ItemCallback<RedeemOrder>() {
            override fun areItemsTheSame(oldItem: RedeemOrder, newItem: RedeemOrder): Boolean =
                oldItem.createAt == newItem.createAt

            override fun areContentsTheSame(oldItem: RedeemOrder, newItem: RedeemOrder): Boolean =
                oldItem == newItem
        }
    }
}
