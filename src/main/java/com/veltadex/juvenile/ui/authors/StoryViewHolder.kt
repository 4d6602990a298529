/*
 * Binds one story tile in the timeline: cover, author avatar and published time, sized to a width
 * the adapter computes. Clicks on cover and avatar read the story stored by the last bind, so they
 * do nothing until a non-null story is bound. Interactive stories show a badge and drop the avatar
 * border and padding; other stories get both.
 */
package com.veltadex.juvenile.ui.authors

import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.device.formatFollowTime
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import kotlinx.android.synthetic.main.item_follow_timeline.view.avatar
import kotlinx.android.synthetic.main.item_follow_timeline.view.avatarBorder
import kotlinx.android.synthetic.main.item_follow_timeline.view.badge
import kotlinx.android.synthetic.main.item_follow_timeline.view.cover
import kotlinx.android.synthetic.main.item_follow_timeline.view.time

class StoryViewHolder(
        itemView: View,
        width: Int,
        private val listener: FollowActionListener?
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Computed once per holder and reused on every bind.
     */
    private val avatarPadding = itemView.context.dpToPx(1.0f)

    var story: Story? = null
        private set

    // keep the item at a 112:148 width-to-height ratio
    init {
        itemView.layoutParams.width = width
        // For a width of 321 px the height is (321 / 112.0 * 148).toInt() = 424 px.
        itemView.layoutParams.height = (width / 112.0f * 148).toInt()
        itemView.cover.setOnClickListener {
            story?.apply {
                listener?.onStoryClick(this)
            }
        }
        itemView.avatar.setOnClickListener {
            story?.apply {
                listener?.onAuthorClick(authorUid)
            }
        }
    }

    fun bind(story: Story?) {
        // A null story resets the tile to placeholders and clears the time, so a recycled tile
        // shows nothing from its previous story.
        if (story != null) {
            ImageLoader.with(itemView).load(story.authorAvatar).circleCrop().into(itemView.avatar)
            ImageLoader.with(itemView).load(story.cover).radius(itemView.context.resources.getDimensionPixelSize(R.dimen.story_list_item_cover_radius)).into(itemView.cover)
            itemView.time.text = formatFollowTime(itemView.context.resources, story.publishedAt)
        } else {
            itemView.cover.setImageResource(R.drawable.placeholder_story_cover)
            itemView.avatar.setImageResource(R.drawable.placeholder_avatar)
            itemView.time.text = ""
        }
        // Stored for the click listeners set in init; null disables them.
        this.story = story
        itemView.badge.setVisible(story?.type == Story.StoryType.INTERACTIVE)
        // Reading the visibility just set keeps the border and padding in step with the type
        // check.
        if (itemView.badge.isVisible) {
            itemView.avatarBorder.isVisible = false
            itemView.avatar.setPadding(0, 0, 0, 0)
        } else {
            itemView.avatarBorder.isVisible = true
            // setPaddingRelative takes start, top, end, bottom, so only the top and end sides get
            // avatarPadding.
            itemView.avatar.setPaddingRelative(0, avatarPadding, avatarPadding, 0)
        }
    }
}
