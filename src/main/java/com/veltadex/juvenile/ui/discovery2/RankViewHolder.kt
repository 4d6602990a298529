/*
 * Base view holder for ranked rows. bind stores the item, lets a subclass update its own views
 * from the old and new item, then sets the shared rank badge and trend arrow. Subclasses implement
 * onDataChanged and reach row actions through the listener.
 */
package com.veltadex.juvenile.ui.discovery2

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.model.RankListItem

abstract class RankViewHolder<T : Any> constructor(itemView: View, internal val listener: RankActionListener?) : RecyclerView.ViewHolder(itemView) {

    private var data: RankListItem<T>? = null

    private val orderView: ImageView = itemView.findViewById(R.id.order)

    private val trendView: ImageView = itemView.findViewById(R.id.trend)

    protected fun getListener(): RankActionListener? {
        return listener
    }

    /**
     * onDataChanged runs before data is replaced, so it sees the previous item as oldItem; a null
     * item clears data and leaves the badge and arrow as they were.
     */
    fun bind(item: RankListItem<T>?) {
        this.onDataChanged(data, item)

        data = item

        data?.let { bindOrderAndTrend(it) }
    }

    abstract fun onDataChanged(oldItem: RankListItem<T>?, newItem: RankListItem<T>?)

    private fun bindOrderAndTrend(item: RankListItem<T>) {
        // Only orders 1 to 10 have badges; any other value is logged, and both badge and arrow are
        // left unchanged.
        if (1 > item.order || 10 < item.order) {

            AppLogger.error(this, "illegal order ${item.order}. order should in [1,10]")

            return
        }

        val resources = itemView.context.resources

        val resName = "ic_rank_${item.order}"

        // The badge is found by name, so order 4 looks up drawable "ic_rank_4"; getIdentifier
        // returns 0 when no drawable has that name.
        val id = resources.getIdentifier(resName, "drawable", itemView.context.packageName)

        orderView.setImageResource(id)

        // Ranks 1 to 3 use the _primary arrow drawables and all other ranks use the plain ones.
        val isTopThree = item.order in 1..3

        when (item.trend) {
            "up" -> trendView.setImageResource(if (isTopThree) R.drawable.ic_rank_trend_up_primary else R.drawable.ic_rank_trend_up)

            "same" -> trendView.setImageResource(if (isTopThree) R.drawable.ic_rank_trend_equal_primary else R.drawable.ic_rank_trend_equal)

            "down" -> trendView.setImageResource(if (isTopThree) R.drawable.ic_rank_trend_down_primary else R.drawable.ic_rank_trend_down)

            "new" -> trendView.setImageResource(if (isTopThree) R.drawable.ic_rank_trend_new_primary else R.drawable.ic_rank_trend_new)

            else -> {

                // An unrecognised trend is only logged, and the arrow image keeps its previous
                // drawable.
                AppLogger.error(this, "unknown trend ${item.trend}")
            }
        }
    }
}
