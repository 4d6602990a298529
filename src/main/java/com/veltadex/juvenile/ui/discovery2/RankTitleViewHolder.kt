/*
 * Binds the header row of a ranking list, setting its cover image and label text to match the list
 * type.
 */
package com.veltadex.juvenile.ui.discovery2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.discovery2.RankListFragment.ListType

class RankTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var listType: ListType? = null

    /**
     * A null type falls into the empty else branch and leaves the cover and label as they were,
     * which may be whatever a recycled view last showed.
     */
    fun bind(listType: ListType?) {
        this.listType = listType

        when (this.listType) {
            ListType.Author -> {

                itemView.findViewById<ImageView>(AppResources.ViewIds.cover).setImageResource(R.drawable.ic_title_author_ranklist)
                itemView.findViewById<TextView>(AppResources.ViewIds.label).setText(R.string.discovery_label_rank_list_author)
            }

            ListType.Story -> {

                itemView.findViewById<ImageView>(AppResources.ViewIds.cover).setImageResource(R.drawable.ic_title_video_ranklist)
                itemView.findViewById<TextView>(AppResources.ViewIds.label).setText(R.string.discovery_label_rank_list_story)
            }

            else -> {

            }
        }
    }
}
