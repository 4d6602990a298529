/*
 * Holds a story and its source; setStory swaps the story in place and returns the same item for
 * chaining.
 */
package com.veltadex.juvenile.ui.model

data class StoryVideoListItem(private var story: Story, val source: String) {

    fun getStory(): Story = story

    fun setStory(story: Story): StoryVideoListItem {
        this.story = story
        return this
    }

}
