/*
 * Supplies the row's StoryVideoView by looking it up by id in the item view on every call, with no
 * caching.
 */
package com.veltadex.juvenile.ui.player

import android.view.View
import com.veltadex.juvenile.AppResources.ViewIds
import com.veltadex.juvenile.ui.widget.StoryVideoView

private class StoryViewHolderVideoProvider constructor(
    private val itemView: View
) : () -> (StoryVideoView) {
    override fun invoke(): StoryVideoView {
        return itemView.findViewById<StoryVideoView>(ViewIds.storyVideoView)
    }
}
