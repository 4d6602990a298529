/*
 * Builds the header row: one view per recommended author with name, avatar and follow button, plus
 * a follow-all button. Assigning authors rebuilds all child views, and the adapter assigns it on
 * every bind, so follow states changed elsewhere show after a rebind. An author with isSelected
 * set is shown without a follow button and is left out of follow-all. Clicks forward author ids to
 * the listener.
 */
package com.veltadex.juvenile.ui.authors

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.model.FollowRecommendAuthor
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import kotlinx.android.synthetic.main.header_follow_timeline.view.authorContainer
import kotlinx.android.synthetic.main.header_follow_timeline.view.followAll
import kotlinx.android.synthetic.main.item_trending_author.view.avatar
import kotlinx.android.synthetic.main.item_trending_author.view.follow
import kotlinx.android.synthetic.main.item_trending_author.view.name

class HeaderViewHolder(
        itemView: View,
        private val listener: FollowActionListener?
) : RecyclerView.ViewHolder(itemView) {

    private val inflater = LayoutInflater.from(itemView.context)
    var authors = listOf<FollowRecommendAuthor>()
        set(value) {
            // The holder can be rebound, so views from the previous list are removed first.
            itemView.authorContainer.removeAllViews()
            value.forEach {
                itemView.authorContainer.addView(createAuthorView(it))
                it.isSelected
            }
            // The list is stored after the views are built; follow-all reads it when clicked.
            field = value
        }

    init {
        itemView.followAll.setOnClickListener {
            // With no authors nothing is sent; if every author is selected, an empty set is sent.
            if (authors.isNotEmpty()) {
                val unselectedIds = authors.filter { !it.isSelected }.map { it.id }.toSet()
                listener?.onFollowAll(unselectedIds)
            }
        }
    }

    private fun createAuthorView(author: FollowRecommendAuthor): View {
        val view = inflater.inflate(R.layout.item_trending_author, itemView.authorContainer, false)
        view.name.text = author.name
        view.follow.setVisible(!author.isSelected)
        ImageLoader.with(itemView).load(author.avatar).resize(-1, 2).into(view.avatar)
        view.avatar.setOnClickListener {
            listener?.onAuthorClick(author.id)
        }
        view.follow.setOnClickListener {
            listener?.onFollowClick(author.id, true)
        }
        return view
    }
}
