/*
 * Fills one author row from an Author: avatar, name, article count, and a follow button whose
 * selected state and label follow isFollowed. Taps on the row and on the button are forwarded to
 * the optional listener with the author's id.
 */
package com.veltadex.juvenile.ui.author2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.AppResources
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.slideguide.ImageLoader

class AuthorViewHolder(itemView: View, private val listener: AuthorActionListener?): RecyclerView.ViewHolder(itemView) {

    private var author: Author? = null

    fun bind(author: Author?) {
        this.author = author
        // A null author clears the stored author but leaves the views and click listeners from the
        // previous bind in place.
        this.author?.let { author ->
            ImageLoader.with(itemView).load(author.avatar).asDrawable().into(itemView.findViewById<ImageView>(AppResources.ViewIds.avatar))
            itemView.findViewById<TextView>(AppResources.ViewIds.name).text = author.name
            // The article count goes into the formatted author_video_count string as text.
            itemView.findViewById<TextView>(AppResources.ViewIds.videoCount).text = itemView.context.getString(R.string.author_video_count, author.articleCount.toString())
            itemView.findViewById<TextView>(AppResources.ViewIds.follow).isSelected = author.isFollowed
            itemView.findViewById<TextView>(AppResources.ViewIds.follow).text = itemView.context.getString(if (author.isFollowed) R.string.author_followed else R.string.author_follow)
            itemView.setOnClickListener { listener?.onAuthorClick(author.id) }
            // The lambda captures this bind's author, so a tap asks for the opposite of the state
            // shown at the last bind, not the latest server state.
            itemView.findViewById<TextView>(AppResources.ViewIds.follow).setOnClickListener { listener?.onFollowClick(author.id, !author.isFollowed) }
        }
    }

}
