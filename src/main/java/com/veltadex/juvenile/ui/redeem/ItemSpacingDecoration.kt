/*
 * Adds horizontal spacing for a two-column grid whose first item spans the full width. It also
 * adds a 25dp gap below every item except the first.
 */
package com.veltadex.juvenile.ui.redeem

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.ui.base.dpToPx

class ItemSpacingDecoration(
        private val outerSpacing: Int,
        private val innerSpacing: Int
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val index = parent.getChildAdapterPosition(view)
        if (index == 0) return
        // Position 0 is the full-width item, so odd positions fall in the left column. For
        // example, position 3 gets outerSpacing on its left and innerSpacing on its right.
        if (index % 2 == 1) {
            outRect.left = outerSpacing
            outRect.right = innerSpacing
        } else {
            outRect.right = outerSpacing
            outRect.left = innerSpacing
        }
        outRect.bottom = view.context.dpToPx(25f)
    }
}
