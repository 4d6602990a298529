/*
 * Listener for follow-screen actions, adding follow-all and per-card selection reports to author
 * and story clicks.
 */
package com.veltadex.juvenile.ui.authors

import com.veltadex.juvenile.ui.author2.AuthorActionListener
import com.veltadex.juvenile.ui.story.StoryClickListener

interface FollowActionListener : AuthorActionListener, StoryClickListener {

    fun onFollowAll(authorIds: Set<Int>)

    /**
     * AuthorCardViewHolder passes the card id as the first argument; states maps author id to
     * selection.
     */
    fun onFollowStatesUpdated(position: Int, states: Map<Int, Boolean>)
}
