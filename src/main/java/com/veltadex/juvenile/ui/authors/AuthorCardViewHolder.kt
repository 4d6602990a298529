/*
 * Renders one recommendation card: a title, a description, a row of author toggles and a
 * card-level checkbox that selects or clears every author. Selection lives on the bound
 * FollowRecommendCard and its FollowRecommendAuthor objects, which the click handlers change in
 * place. After a bind or any toggle, the holder redraws the checkbox and toggles and reports the
 * card id with selectionMap() to the listener. Clicks only act on the card stored by the last
 * bind, so they do nothing before the first non-null bind.
 */
package com.veltadex.juvenile.ui.authors

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.forEachIndexed
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.setVisible
import com.veltadex.juvenile.ui.model.FollowRecommendAuthor
import com.veltadex.juvenile.ui.model.FollowRecommendCard
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import kotlinx.android.synthetic.main.item_recommend_author.view.avatar
import kotlinx.android.synthetic.main.item_recommend_author.view.name
import kotlinx.android.synthetic.main.item_recommend_author.view.selected
import kotlinx.android.synthetic.main.item_recommend_author_card.view.authorContainer
import kotlinx.android.synthetic.main.item_recommend_author_card.view.cardCheckBox
import kotlinx.android.synthetic.main.item_recommend_author_card.view.description
import kotlinx.android.synthetic.main.item_recommend_author_card.view.headerBackground
import kotlinx.android.synthetic.main.item_recommend_author_card.view.title

class AuthorCardViewHolder(
        itemView: View,
        private val listener: FollowActionListener?
) : RecyclerView.ViewHolder(itemView) {

    private val inflater = LayoutInflater.from(itemView.context)
    var card: FollowRecommendCard? = null
        private set

    init {
        // The card checkbox inverts the all-selected state through selectAll, then
        // onSelectionChanged redraws every toggle and reports the new map.
        itemView.cardCheckBox.setOnClickListener {
            card?.apply {
                selectAll(!isAllSelected)
                onSelectionChanged()
            }
        }
    }

    fun bind(info: FollowRecommendCard?) {
        // Only the row at adapter position 0 shows the header background; every other row hides
        // it.
        itemView.headerBackground.setVisible(adapterPosition == 0)
        info?.apply {
            itemView.title.text = title
            itemView.description.text = description
            // Holders are recycled, so author views from the previous card must be dropped before
            // this card's authors are added.
            itemView.authorContainer.removeAllViews()
            authorList.forEach {
                itemView.authorContainer.addView(createAuthorView(it))
            }

            // updateAllSelected runs before isAllSelected is read, so the checkbox matches the
            // author flags as they are now.
            updateAllSelected()
            itemView.cardCheckBox.isSelected = isAllSelected
            // Reporting on bind as well as on clicks gives the listener each card's state as soon
            // as it is shown.
            listener?.onFollowStatesUpdated(id, selectionMap())
        }
        // A null info leaves the old views on screen but clears card, so later clicks do nothing.
        card = info
    }

    private fun createAuthorView(info: FollowRecommendAuthor): View {
        val view = inflater.inflate(R.layout.item_recommend_author, itemView.authorContainer, false)
        view.name.text = info.name
        view.selected.isSelected = info.isSelected
        ImageLoader.with(itemView).load(info.avatar).circleCrop().into(view.avatar)
        view.selected.setOnClickListener {
            // The flag is written into the shared model object, then the card's all-selected state
            // is recomputed before the views are redrawn.
            info.isSelected = !info.isSelected
            card?.updateAllSelected()
            onSelectionChanged()
        }
        view.avatar.setOnClickListener {
            listener?.onAuthorClick(info.id)
        }
        return view
    }

    /**
     * Relies on the container holding exactly the views bind built from authorList, in the same
     * order, so child index i maps to authorList[i].
     */
    private fun onSelectionChanged() {
        card?.apply {
            itemView.cardCheckBox.isSelected = isAllSelected
            itemView.authorContainer.forEachIndexed { index, view ->
                view.selected.isSelected = authorList[index].isSelected
            }
            listener?.onFollowStatesUpdated(id, selectionMap())
        }
    }
}
