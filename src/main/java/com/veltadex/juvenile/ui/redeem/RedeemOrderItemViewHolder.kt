/*
 * Fills one order row with the product name, the creation date and the spent points shown after a
 * minus sign.
 */
package com.veltadex.juvenile.ui.redeem

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.ui.model.RedeemOrder
import kotlinx.android.synthetic.main.item_redeem_order.view.*
import org.threeten.bp.format.DateTimeFormatter

class RedeemOrderItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var order: RedeemOrder? = null

    fun bind(order: RedeemOrder?) {
        this.order = order

        // A null order is stored, but the views keep whatever text the recycled row last showed.
        this.order?.apply {
            itemView.name.text = product.name
            itemView.time.text = formatTime(createAt)
            itemView.price.text = "- " + costPoint.toString()
        }
    }

    private fun formatTime(time: String): String {
        // Parses createAt as an ISO offset date-time and keeps only its local date part; text that
        // does not parse throws.
        return DateTimeFormatter.ISO_LOCAL_DATE.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(time))
    }
}
