/*
 * Shows a ranked list of either authors or stories below one title row at adapter position 0, with
 * the kind fixed by the constructor type. Each list is held in an AsyncListDiffer, and the rank
 * row at adapter position p reads element p - 1 of the differ that matches the type. The update
 * methods change flags on the current items in place and redraw only the rows they touch.
 */
package com.veltadex.juvenile.ui.discovery2

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.discovery2.RankListFragment.ListType as RankType
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.model.RankListItem
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.slideguide.AdapterListUpdateCallback

class RankListAdapter(private val type: RankType, private val listener: RankActionListener?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_RANK = 0
        private const val TYPE_TITLE = 1
    }

    val authorRankList: AsyncListDiffer<RankListItem<Author>> =
        AsyncListDiffer(AdapterListUpdateCallback(this, 1), RankListItem.createAsyncDiffer())
    val storyRankList: AsyncListDiffer<RankListItem<Story>> =
        AsyncListDiffer(AdapterListUpdateCallback(this, 1), RankListItem.createAsyncDiffer())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_RANK -> {
                // The rank row layout and holder depend only on the fixed type, so one adapter
                // never mixes author rows with story rows.
                when (type) {
                    RankType.Author -> {
                        val view = inflater.inflate(R.layout.item_rank_list_author, parent, false)
                        AuthorViewHolder(view, listener)
                    }
                    RankType.Story -> {
                        val view = inflater.inflate(R.layout.item_rank_list_story, parent, false)
                        StoryViewHolder(view, listener)
                    }
                }
            }
            TYPE_TITLE -> {
                val view = inflater.inflate(R.layout.header_rank_list, parent, false)
                RankTitleViewHolder(view)
            }
            else -> super.createViewHolder(parent, viewType)
        }
    }

    /**
     * The extra slot is for the title row. An empty list still gives a count of 1, and 5 stories
     * give 6.
     */
    override fun getItemCount(): Int {
        return when (type) {
            RankType.Author -> authorRankList.currentList.size + 1
            RankType.Story -> storyRankList.currentList.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_TITLE
        } else {
            TYPE_RANK
        }
    }

    /**
     * Rank holders read index position - 1 to skip the title, so position 1 binds element 0.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is RankTitleViewHolder -> holder.bind(type)
            is AuthorViewHolder -> holder.bind(authorRankList.currentList[position - 1])
            is StoryViewHolder -> holder.bind(storyRankList.currentList[position - 1])
        }
    }

    /**
     * Sets isFollowed on matching authors in place, so the differ sees no new list. Each match
     * calls notifyItemChanged at index + 1 to allow for the title, so list index 2 redraws
     * position 3. If an id appears twice in items, the later pair wins. Returns at once for a
     * story list.
     */
    fun updateAuthorFollow(items: List<Pair<Int, Boolean>>) {
        if (type != RankType.Author) {
            return
        }

        val list = authorRankList.currentList
        list.withIndex().forEach { value ->
            items.forEach {
                if (value.value.data.id == it.first) {
                    value.value.data.isFollowed = it.second
                    notifyItemChanged(value.index + 1)
                }
            }
        }
    }

    /**
     * Follows the same in-place pattern for likes, keyed by storyId, and only runs for a story
     * list.
     */
    fun updateStoryLike(items: List<Pair<Long, Boolean>>) {
        if (type != RankType.Story) {
            return
        }

        val list = storyRankList.currentList
        list.withIndex().forEach { value ->
            items.forEach {
                if (value.value.data.storyId == it.first) {
                    value.value.data.isCurrentUserSupported = it.second
                    notifyItemChanged(value.index + 1)
                }
            }
        }
    }
}
