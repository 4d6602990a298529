/*
 * Shows a point balance in the product list header.
 */
package com.veltadex.juvenile.ui.redeem

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.header_redeem_product.view.*

class RedeemProductHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var point: Int = 0


    // Stores the balance and writes it to the point view as decimal text.
    fun setPoint(point: Int) {
        this.point = point
        itemView.point.text = this.point.toString()
    }

}
