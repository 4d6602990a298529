/*
 * Shows a list of stories with an optional header row of recommended authors at position 0. The
 * header exists only while authors is non-empty; headerCount, getItemCount, getItemViewType and
 * onBindViewHolder all derive the row offset from that. The update callback carries the same
 * count, so positions from differ's diffs land after the header. Stories arrive asynchronously
 * through differ, while authors are set through setAuthors, which issues the matching insert,
 * remove or change for row 0.
 */
package com.veltadex.juvenile.ui.authors

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.dpToPx
import com.veltadex.juvenile.ui.model.FollowRecommendAuthor
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.slideguide.AdapterListUpdateCallback

class FollowTimelineAdapter(
        private val listener: FollowActionListener? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
//tag::authors[]
    val authors = mutableListOf<FollowRecommendAuthor>()
//end::authors[]
    private val updateCallback = AdapterListUpdateCallback(this, headerCount)
    /**
     * Story updates go through updateCallback, which is given headerCount so diff positions land
     * after the header row.
     */
    val differ: AsyncListDiffer<Story> = AsyncListDiffer(updateCallback, Story.createDiffConfig())
    //tag::onCreateViewHolder[]
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 is the author header and type 1 a story tile, matching getItemViewType.
        return when (viewType) { //<1>
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.header_follow_timeline, parent, false)
                HeaderViewHolder(view, listener)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_follow_timeline, parent, false)
                // If dpToPx(39f) returns 117 on a 1080 px wide parent, each tile is (1080 - 117) /
                // 3 = 321 px wide.
                val width = ((parent.width - parent.context.dpToPx(39.0f)) / 3.0f).toInt()
                StoryViewHolder(view, width, listener)
            }
            else -> {
                super.createViewHolder(parent, viewType)
            }
        }
    }
    //end::onCreateViewHolder[]

    //tag::getItemCount[]
    override fun getItemCount(): Int {
        // With 10 stories and at least one author this is 11; with no authors it is 10.
        return differ.currentList.size + (if (authors.isEmpty()) 0 else 1) //<1>
    }
    //end::getItemCount[]

    //tag::onBindViewHolder
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.authors = authors.toList()
        } else if (holder is StoryViewHolder) {
            // Story rows are shifted by the header: with a header, position 1 reads
            // currentList[0].
            holder.bind(differ.currentList[position - headerCount])
        }
    }
    //end::onBindViewHolder

    //tag::getItemViewType[]
    override fun getItemViewType(position: Int): Int {
        return when {
            // Row 0 is a story whenever authors is empty.
            position == 0 && authors.isNotEmpty() -> 0
            else -> 1
        }
    }
    //end::getItemViewType[]

    //tag::setAuthors[]
    fun setAuthors(authors: List<FollowRecommendAuthor>) {
        // Emptiness is captured before the list is replaced, because the header row appears or
        // disappears only when it changes.
        val originEmpty = this.authors.isEmpty()
        this.authors.clear()
        this.authors.addAll(authors)
        // When emptiness is unchanged the row count stays the same, so row 0 is just rebound.
        if (originEmpty == this.authors.isEmpty()) {
            notifyItemChanged(0)
        } else {
            // The callback's offset must follow the new header state, or later story diffs would
            // land one row off.
            updateCallback.headerCount = headerCount
            if (originEmpty) {  // the result is not empty
                notifyItemInserted(0)
            } else {
                notifyItemRemoved(0)
            }
        }
    }
    //end::setAuthors[]

    //tag::updateFollowStates[]
    fun updateFollowStates(states: Map<Int, Boolean>) {
        // With no authors there is no header row to refresh.
        if (authors.isEmpty()) return
        authors.forEach {
            // Authors whose id is missing from states keep their current flag.
            if (states.keys.contains(it.id)) {
                it.isSelected = states[it.id] ?: it.isSelected
            }
        }
        notifyItemChanged(0) // rebind the header to refresh the adapter
    }
    //end::updateFollowStates[]

    companion object {

    }

    /**
     * Either 0 or 1.
     */
    val headerCount: Int
        get() = if (authors.isEmpty()) 0 else 1 //<1>

    //tag::getUnfollowedIds[]
    val unfollowedIds: Set<Int>
        get() {
            if (authors.isEmpty()) return emptySet()
            // For authors with ids 1, 2 and 3 where only 2 is selected, this returns {1, 3}.
            return authors.filter { !it.isSelected }.map { it.id }.toSet()  //<1>
        }
    //end::getUnfollowedIds[]
}
