/*
 * Binds one author row of a rank list: it loads the avatar, fills in the name and introduction,
 * and shows either the follow button or the followed label, never both. Row taps and follow taps
 * go to the optional RankActionListener with the author's id.
 */
package com.veltadex.juvenile.ui.discovery2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.model.RankListItem
import com.veltadex.juvenile.ui.slideguide.ImageLoader

class AuthorViewHolder(itemView: View, listener: RankActionListener?) :
    RankViewHolder<Author>(itemView, listener) {

    private val avatarView: ImageView = itemView.findViewById(R.id.avatar)
    private val nameView: TextView = itemView.findViewById(R.id.name)
    private val descriptionView: TextView = itemView.findViewById(R.id.description)
    private val followView: TextView = itemView.findViewById(R.id.follow)
    private val isFollowedView: TextView = itemView.findViewById(R.id.isFollowed)

    /**
     * A null newItem leaves the views unchanged. The listeners are replaced on every call, so taps
     * always report the item bound last.
     */
    override fun onDataChanged(oldItem: RankListItem<Author>?, newItem: RankListItem<Author>?) {
        if (newItem != null) {
            ImageLoader.with(itemView).load(newItem.data.avatar).centerCrop().into(avatarView)
            nameView.text = newItem.data.name
            descriptionView.text = newItem.data.introduction
            followView.setVisible(!newItem.data.isFollowed)
            isFollowedView.setVisible(newItem.data.isFollowed)

            itemView.setOnClickListener {
                listener?.onAuthorClick(newItem.data.id)
            }
            // Always passes true. The button is hidden once isFollowed is set.
            followView.setOnClickListener {
                listener?.onFollowClick(newItem.data.id, true)
            }
        }
    }
}
