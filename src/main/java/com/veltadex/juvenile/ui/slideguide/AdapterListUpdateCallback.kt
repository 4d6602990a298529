/*
 * Receives positions counted within the list alone, as DiffUtil or AsyncListDiffer send them.
 * headerCount is added to each position before the adapter is notified, so rows above the list
 * keep their places.
 */
package com.veltadex.juvenile.ui.slideguide

import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView

/**
 * Forwards list updates to [adapter], shifted by [headerCount] rows placed before the list.
 */
open class AdapterListUpdateCallback(
    private val adapter: RecyclerView.Adapter<*>,
    var headerCount: Int = 0
) : ListUpdateCallback {

    /**
     * Returns the same value as headerCount. Because headerCount can change, changing it between a
     * diff and its dispatch shifts every notified position.
     */
    fun offset(): Int = headerCount

    override fun onInserted(position: Int, count: Int) {
        // For example, with two header rows, an insert of 3 items at list position 0 notifies
        // adapter positions 2 to 4.
        adapter.notifyItemRangeInserted(position + headerCount, count)
    }

    override fun onRemoved(position: Int, count: Int) {
        adapter.notifyItemRangeRemoved(position + headerCount, count)
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        adapter.notifyItemMoved(fromPosition + headerCount, toPosition + headerCount)
    }

    override fun onChanged(position: Int, count: Int, payload: Any?) {
        adapter.notifyItemRangeChanged(position + headerCount, count, payload)
    }
}
