/*
 * Shows redeem orders in a RecyclerView with one fixed header row at position 0, followed by one
 * row per order. Lists submitted to differ are diffed off the main thread, and the resulting
 * changes reach this adapter through the callback. getItemCount, getItemViewType and
 * onBindViewHolder all apply the same one-row shift.
 */
package com.veltadex.juvenile.ui.redeem

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.model.RedeemOrder
import com.veltadex.juvenile.ui.slideguide.AdapterListUpdateCallback

class RedeemOrderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Positions are offset by one because of the header row.
    val differ: AsyncListDiffer<RedeemOrder> =
        AsyncListDiffer<RedeemOrder>(AdapterListUpdateCallback(this, 1), RedeemOrder.createAsyncDiffer())


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> RedeemOrderHeaderViewHolder(inflater.inflate(R.layout.header_redeem_order, parent, false))
            TYPE_ORDER -> RedeemOrderItemViewHolder(inflater.inflate(R.layout.item_redeem_order, parent, false))
            else -> super.createViewHolder(parent, viewType)
        }
    }

    /**
     * The extra row is the header, so three orders give four rows, and an empty list still shows
     * the header.
     */
    override fun getItemCount() = differ.currentList.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RedeemOrderItemViewHolder) {
            // Position 1 maps to currentList[0]; header holders fall through without binding.
            holder.bind(differ.currentList[position - 1])
        }

    }


    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_ORDER = 1
    }

    override fun getItemViewType(position: Int) = if (position == 0) TYPE_HEADER else TYPE_ORDER

}
