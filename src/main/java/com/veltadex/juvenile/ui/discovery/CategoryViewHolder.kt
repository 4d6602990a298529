/*
 * Shows one discovery category as a card: a cover image, the name prefixed by # for tags and @
 * otherwise, a description, and a badge when the category's top story is interactive. Tapping the
 * card reports the category with a null story and logs an analytics event. As a StoryClickListener
 * it also reports a story tapped inside the card, stamped with the author id for author
 * categories. onStoryClick does nothing until bind has stored a category.
 */
package com.veltadex.juvenile.ui.discovery

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.model.DiscoveryCategory
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.story.StoryClickListener
import com.veltadex.juvenile.ui.slideguide.ImageLoader

class CategoryViewHolder(
    itemView: View,
    width: Int,
    private val listener: DiscoveryListener?
) : RecyclerView.ViewHolder(itemView), StoryClickListener {

    /**
     * Applies the column width the adapter computed; relies on layout params set when the view was
     * inflated with a parent.
     */
    init {
        itemView.layoutParams.width = width
    }

    private var category: DiscoveryCategory? = null

    fun bind(category: DiscoveryCategory?) {
        this.category = category
        itemView.findViewById<ImageView>(AppResources.ViewIds.badge).setVisible(
            category?.topStoryType == Story.StoryType.INTERACTIVE
        )
        // With a null category only the badge changes (hidden); cover, texts and click listener
        // keep whatever an earlier bind set.
        if (category != null) {
            ImageLoader.with(itemView)
                .load(category.avatar)
                .roundedCorners(itemView.context.dpToPx(5f))
                .into(itemView.findViewById<ImageView>(AppResources.ViewIds.cover))
            itemView.findViewById<TextView>(AppResources.ViewIds.name).text = when (category.type) {
                DiscoveryCategory.CategoryType.Tag -> "#${category.name}"
                else -> "@${category.name}"
            }
            itemView.findViewById<TextView>(AppResources.ViewIds.description).text = category.description
            itemView.setOnClickListener(CategoryClickListener(category))
        }
    }

    override fun onStoryClick(story: Story) {
        val category = category ?: return
        // Example: an Author category with targetId "42" gives 42; other types, a null targetId or
        // a non-numeric one give -1.
        val authorId = when (category.type) {
            DiscoveryCategory.CategoryType.Author -> category.targetId?.toIntOrNull()
            else -> null
        } ?: -1
        listener?.onStoryClick(category.id, story.copy(authorUid = authorId))
    }

    /**
     * Inner so it can use the holder's listener; it keeps the category captured at bind time
     * rather than reading the holder's field.
     */
    inner class CategoryClickListener(
        private val category: DiscoveryCategory
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            listener?.onStoryClick(category.id, null)
            AnalyticsManager.getOrCreate(view.context).dispatchEvent(
                action = "click_discover_content",
                data = listOf("content_id" to category.id.toString())
            )
        }
    }
}
