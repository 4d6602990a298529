/*
 * Callback that receives the story of a tapped card in the story list.
 */
package com.veltadex.juvenile.ui.story

import com.veltadex.juvenile.ui.model.Story

interface StoryClickListener {
    fun onStoryClick(story: Story)
}
