/*
 * Makes adapter position 0 span two grid columns and every other position one.
 */
package com.veltadex.juvenile.ui.redeem

import androidx.recyclerview.widget.GridLayoutManager

class GridSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = if (position == 0) 2 else 1
}
