/*
 * Shows stories as a card grid, with an optional footer row after the last card. submitStories
 * hands the list to an AsyncListDiffer, which computes the diff off the main thread and reports
 * updates through AdapterUpdateCallback. Its currentList then backs the item count, the view types
 * and the binding. Taps on a card reach the StoryClickListener passed to this adapter.
 */
package com.veltadex.juvenile.ui.story

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.slideguide.AdapterUpdateCallback

class StoryListAdapter(private val contract: StoryClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * While this is true, itemCount equals the list size and every position is a card.
     */
    private var hideFooter = true // 为 true 时不显示 Footer
    private val differ =
        AsyncListDiffer(AdapterUpdateCallback(this), Story.createDiffConfig())

    fun submitStories(stories: List<Story>) {
        differ.submitList(stories)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ITEM_CARD -> {
                val view = inflater.inflate(R.layout.item_story, parent, false)
                // Three cards share the parent width minus 9 dp. A 1080 px parent with 9 dp
                // converting to 27 px gives 351 px per card.
                val width =
                    (parent.width - dpToPx(parent.context, 9f)) / 3f
                StoryViewHolder(view, width.toInt(), contract)
            }
            ITEM_FOOTER -> {
                val view = inflater.inflate(R.layout.footer_story, parent, false)
                FooterViewHolder(view)
            }
            else -> {
                super.createViewHolder(parent, viewType)
            }
        }
    }

    override fun getItemCount(): Int {
        val base = differ.currentList.size
        return if (!hideFooter) base + 1 else base
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoryViewHolder) {
            val story = differ.currentList[position]
            holder.bind(story)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (!hideFooter && position == itemCount - 1) {
            ITEM_FOOTER
        } else {
            ITEM_CARD
        }
    }

    companion object {
        private const val ITEM_CARD = 0
        private const val ITEM_FOOTER = 1
    }
}
