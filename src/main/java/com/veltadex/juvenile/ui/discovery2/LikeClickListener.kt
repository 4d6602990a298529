/*
 * Reports a tap on a story's like button as a request to flip its current liked flag.
 */
package com.veltadex.juvenile.ui.discovery2

import android.view.View
import com.veltadex.juvenile.ui.model.RankListItem
import com.veltadex.juvenile.ui.model.Story

internal class LikeClickListener(private val item: RankListItem<Story>,
                        private val holder: StoryViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The position is read at click time, while the story is the one captured when this
        // listener was bound.
        holder.listener?.onLikeChanged(holder.adapterPosition, item.data, !item.data.currentUserSupported)
    }
}
