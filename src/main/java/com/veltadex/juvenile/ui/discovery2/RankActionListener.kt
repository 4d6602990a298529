/*
 * Callbacks a rank list raises: author and story clicks it inherits, plus like toggles reported
 * with their adapter position.
 */
package com.veltadex.juvenile.ui.discovery2

import com.veltadex.juvenile.ui.author2.AuthorActionListener
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.story.StoryClickListener

interface RankActionListener : AuthorActionListener, StoryClickListener {
    fun onLikeChanged(position: Int, story: Story, liked: Boolean)
}
