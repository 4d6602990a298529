/*
 * Shows redeemable products below a header that displays a point balance. The balance set through
 * setPoint is passed to the header and to every product holder on bind. Product positions carry
 * the same one-row header shift as differ's callback.
 */
package com.veltadex.juvenile.ui.redeem

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.model.RedeemProduct
import com.veltadex.juvenile.ui.slideguide.AdapterListUpdateCallback

class RedeemProductAdapter(private val listener: RedeemProductHandler? = null) :RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Positions are offset by one because of the header row.
    val differ: AsyncListDiffer<RedeemProduct> =
        AsyncListDiffer<RedeemProduct>(AdapterListUpdateCallback(this, 1), RedeemProduct.createAsyncDiffer())

    /**
     * Current point balance, which stays 0 until setPoint is called.
     */
    private var point = 0


    fun setPoint(point: Int) {
        this.point = point
        // Rebinds every row, header included, so each one picks up the new balance.
        notifyItemRangeChanged(0, itemCount)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> RedeemProductHeaderViewHolder(inflater.inflate(R.layout.header_redeem_product, parent, false))
            TYPE_PRODUCT -> {
                // Each product cell gets half of the parent width left after subtracting 41dp. For
                // example, if 41dp comes to 123 px, a 1080 px parent leaves 957, which gives 478
                // after integer division.
                val availableWidth = parent.width - dpToPx(parent.context, 41f)
                RedeemViewHolder(inflater.inflate(R.layout.item_redeem_product, parent, false), availableWidth / 2 , listener)
            }
            else -> super.createViewHolder(parent, viewType)
        }
    }

    override fun getItemCount() = differ.currentList.size + 1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RedeemProductHeaderViewHolder) {
            holder.setPoint(point)
        } else if (holder is RedeemViewHolder) {
            holder.setUserPoint(point)
            // Position n binds currentList[n - 1].
            holder.bind(differ.currentList[position - 1])
        }

    }


    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_PRODUCT = 1
    }

    override fun getItemViewType(position: Int) = if (position == 0) TYPE_HEADER else TYPE_PRODUCT

}
