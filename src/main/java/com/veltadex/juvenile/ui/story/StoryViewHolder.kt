/*
 * Binds one story card. It sizes the card once from the given width, then on each bind shows the
 * interactive badge, loads the cover with rounded corners and sets the click callback.
 */
package com.veltadex.juvenile.ui.story

import android.view.View
import android.widget.ImageView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.AppResources.ViewIds
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.slideguide.ImageLoader

class StoryViewHolder(
    itemView: View,
    width: Int,
    private val clickListener: StoryClickListener?
) :
    RecyclerView.ViewHolder(itemView) {
    init {
        // 高度按宽度的固定比例计算
        itemView.updateLayoutParams {
            this.width = width
            // A width of 351 gives 463.82, which is truncated to 463.
            height = (width * 1.3214285f).toInt()
        }
    }

    fun bind(story: Story) {

        // 如果文章类型是互动故事，则显示 互动 Badge
        itemView.findViewById<ImageView>(ViewIds.badge).setVisible(story.type == Story.StoryType.INTERACTIVE)

        ImageLoader.with(itemView.findViewById<ImageView>(ViewIds.image))
            .load(story.cover)
            .cornerRadius(
                itemView.context.resources.getDimensionPixelSize(R.dimen.story_list_item_cover_radius)
            )
            .into(itemView.findViewById<ImageView>(ViewIds.image))

        // The listener is replaced on each bind, so a recycled holder reports its current story. A
        // null listener makes taps do nothing.
        itemView.setOnClickListener {
            clickListener?.onStoryClick(story)
        }

    }

}
