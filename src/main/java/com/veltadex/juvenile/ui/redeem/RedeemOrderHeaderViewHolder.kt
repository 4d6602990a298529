/*
 * Holds the static redeem order header row, which binds no data.
 */
package com.veltadex.juvenile.ui.redeem

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RedeemOrderHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
