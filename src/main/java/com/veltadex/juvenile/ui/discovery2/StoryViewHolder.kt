/*
 * Binds a ranked story into a row: it loads the cover with rounded corners, fills two text views,
 * shows the like state through the button's selected flag and attaches new click listeners on
 * every bind.
 */
package com.veltadex.juvenile.ui.discovery2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.model.RankListItem
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.slideguide.ImageLoader

class StoryViewHolder(itemView: View, listener: RankActionListener?) : RankViewHolder<Story>(itemView, listener) {

    private val imageCover: ImageView = itemView.findViewById(R.id.cover)
    private val titleView: TextView = itemView.findViewById(R.id.title)
    private val descriptionView: TextView = itemView.findViewById(R.id.description)
    private val likeButton: ImageView = itemView.findViewById(R.id.like)

    override fun onDataChanged(oldItem: RankListItem<Story>?, newItem: RankListItem<Story>?) {
        // A null new item leaves the previous views and listeners in place.
        newItem?.let {
            ImageLoader.with(itemView)
                    .load(it.data.cover)
                    .radius(dpToPx(itemView.context, 2F))
                    .into(imageCover)
            titleView.text = it.data.authorNickname
            descriptionView.text = it.data.title
            likeButton.isSelected = it.data.currentUserSupported
            // Listeners are recreated on each bind so they capture the current item rather than
            // one from an earlier use of this recycled row.
            likeButton.setOnClickListener(LikeClickListener(it, this))
            itemView.setOnClickListener(ItemClickListener(it, this))
        }
    }
}
