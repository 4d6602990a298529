/*
 * Footer row that shows the loading view and an optional back button. It is set up once in init,
 * because the row has no bind step.
 */
package com.veltadex.juvenile.ui.player

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.AppResources.ViewIds
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.widget.LoadingView

class VideoLoadingViewHolder(
    itemView: View, showBackButton: Boolean, contract: VideoListContract?
) : RecyclerView.ViewHolder(itemView) {
    init {
        itemView.findViewById<LoadingView>(ViewIds.loadingView).visibility = View.VISIBLE
        itemView.findViewById<ImageView>(ViewIds.back).setOnClickListener {
            // Uses the default finish value. A null contract makes the tap do nothing.
            contract?.navigateBack()
        }
        itemView.findViewById<ImageView>(ViewIds.back).setVisible(visible = showBackButton)
    }

}
