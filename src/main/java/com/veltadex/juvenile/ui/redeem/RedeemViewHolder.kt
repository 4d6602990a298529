/*
 * Shows one redeemable product in a RecyclerView row: image, stock, point cost and a
 * struck-through original price. bind stores the product and setUserPoint stores the user's
 * balance. Both refresh the redeem button's selected state, which marks the product as
 * unaffordable. The click handler reads that state to either show an insufficient-points toast or
 * pass the product to the listener. Sold-out products show the inventory message on the button and
 * ignore clicks.
 */
package com.veltadex.juvenile.ui.redeem

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.model.RedeemProduct
import com.veltadex.juvenile.ui.slideguide.ImageLoader

import kotlin.math.roundToInt

class RedeemViewHolder(
    itemView: View,
    itemWidth: Int,
    private val listener: RedeemProductHandler?
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Null until bind runs. While null, updateRedeemState treats the cost as Int.MAX_VALUE, so the
     * button shows as selected.
     */
    private var product: RedeemProduct? = null
    /**
     * Starts at 0, so until setUserPoint is called, any product costing more than 0 points shows
     * as unaffordable.
     */
    private var userPoint: Int = 0

    init {
        itemView.findViewById<ImageView>(R.id.image).layoutParams.width = itemWidth
        // The height keeps a 167:85 ratio to the width. For example, itemWidth 334 gives 334 / 167
        // * 85 = 170.
        itemView.findViewById<ImageView>(R.id.image).layoutParams.height = (itemWidth / 167f * 85).roundToInt()
    }

    fun bind(data: RedeemProduct?) {
        product = data
        // A null product still replaces the stored one, so a later setUserPoint marks the button
        // selected.
        if (data == null) return
        ImageLoader.with(itemView)
            .load(data.image)
            .into(itemView.findViewById<ImageView>(R.id.image))
        if (data.inventory == 0) {
            itemView.findViewById<TextView>(R.id.inventory).setText(R.string.redeem_insufficient_inventory)
            itemView.findViewById<TextView>(R.id.redeem).setText(R.string.redeem_insufficient_inventory)
            // Sold-out sets the selected look directly and skips updateRedeemState. A later
            // setUserPoint recomputes it from points alone.
            itemView.findViewById<TextView>(R.id.redeem).isSelected = true
        } else {
            itemView.findViewById<TextView>(R.id.inventory).text = itemView.context.getString(
                R.string.redeem_product_inventory,
                data.inventory.toString()
            )
            itemView.findViewById<TextView>(R.id.redeem).setText(R.string.redeem_action_redeem)
            updateRedeemState()
        }
        itemView.findViewById<TextView>(R.id.name).text = data.name
        itemView.findViewById<TextView>(R.id.point).text = itemView.context.getString(
            R.string.redeem_product_point,
            data.point.toString()
        )
        itemView.findViewById<TextView>(R.id.price).setText(buildStrikePrice(data.price), TextView.BufferType.SPANNABLE)
        itemView.findViewById<TextView>(R.id.redeem).setOnClickListener {
            // Stock is checked first, so a sold-out product neither toasts nor reaches the
            // listener, whatever the selected state.
            if (data.inventory == 0) return@setOnClickListener
            if (it.isSelected) {
                showToast(it.context, R.string.redeem_insufficient_point, Toast.LENGTH_SHORT)
            } else {
                listener?.redeemProduct(data.id, true, data)
            }
        }
    }

    private fun buildStrikePrice(price: String): Spannable {
        val builder = SpannableStringBuilder("原价：").append(price)
        // The strike covers the label prefix and the price together. SPAN_INCLUSIVE_INCLUSIVE also
        // strikes text later inserted at either end.
        builder.setSpan(StrikethroughSpan(), 0, builder.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return builder
    }

    fun setUserPoint(point: Int) {
        userPoint = point
        updateRedeemState()
    }

    // A selected redeem button marks a product the user cannot afford
    private fun updateRedeemState() {
        // For example, userPoint 80 against a cost of 100 gives selected. Equal points count as
        // affordable.
        itemView.findViewById<TextView>(R.id.redeem).isSelected = userPoint < (product?.point ?: Int.MAX_VALUE)
    }

}
