/*
 * Forwards a tap on a story row to the holder's listener with that row's story; nothing happens
 * when the holder has no listener.
 */
package com.veltadex.juvenile.ui.discovery2

import android.view.View
import com.veltadex.juvenile.ui.model.RankListItem
import com.veltadex.juvenile.ui.model.Story

internal class ItemClickListener(private val item: RankListItem<Story>,
                        private val holder: StoryViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.listener?.onStoryClick(item.data)
    }

}
