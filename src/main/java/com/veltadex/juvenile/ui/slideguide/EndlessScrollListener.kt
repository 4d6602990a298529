/*
 * Counts rows through the adapter and finds the highest adapter position among the attached
 * children. No layout manager is queried, so this works with any layout.
 */
package com.veltadex.juvenile.ui.slideguide

import androidx.recyclerview.widget.RecyclerView

/**
 * Calls [onLoadMore] on each scroll while the last visible row is within [threshold] rows of the
 * end of the list; the callee guards against loads already running or no more pages.
 */
class EndlessScrollListener(
    private val threshold: Int = 3,
    private val onLoadMore: () -> Unit
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // A missing adapter counts as zero rows, and an empty list never triggers a load.
        val itemCount = recyclerView.adapter?.itemCount ?: 0
        if (itemCount == 0) {
            return
        }
        var lastVisible = RecyclerView.NO_POSITION
        // Children may be out of order, or already removed from the adapter. The maximum is
        // therefore taken, and NO_POSITION (-1) loses to any real position.
        for (i in 0 until recyclerView.childCount) {
            lastVisible = maxOf(lastVisible, recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)))
        }
        // For example, with 20 rows and threshold 3, a last visible position of 17 or more calls
        // onLoadMore. This happens on every scroll event while that holds, not once.
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible >= itemCount - threshold) {
            onLoadMore()
        }
    }
}
