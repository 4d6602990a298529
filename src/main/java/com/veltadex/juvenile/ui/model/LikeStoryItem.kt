/*
 * Pairs a story built from an article with its like time, using the current instant as an ISO-8601
 * string when the article has none.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.Article
import org.threeten.bp.Instant

data class LikeStoryItem(val story: Story, val likeAt: String) {
    companion object {
        fun fromItem(item: Article): LikeStoryItem {
            val story = Story.fromListDto(item)
            val likeAt = item.supportAt ?: Instant.now().toString()
            return LikeStoryItem(story, likeAt)
        }
    }
}
