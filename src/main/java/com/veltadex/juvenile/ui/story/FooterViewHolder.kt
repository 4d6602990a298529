/*
 * Holds an inflated footer row and has no fields or binding.
 */
package com.veltadex.juvenile.ui.story

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
