/*
 * Bundles a story with its pager as one play request; the random UUID default gives every instance
 * its own actionId, so equal stories still make unequal actions.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.data.StoryRepository.StoryPager
import java.util.UUID

data class StoryPlayAction(
    val actionId: String = UUID.randomUUID().toString(),
    val story: Story? = null,
    val dataSource: StoryPager
) {

    companion object {
        /**
         * Passes a copy of the story, or null.
         */
        fun create(story: Story? = null, dataSource: StoryPager): StoryPlayAction {
            return StoryPlayAction(
                story = story?.copy(),
                dataSource = dataSource
            )
        }
    }
}
