/*
 * Shows stories as video rows, with an optional loading footer row after the last story.
 * submitStories wraps each story with a source tag and hands the list to ListDiffer. The adapter
 * implements ListUpdateCallback, and its overrides turn inserts, removals, moves and changes into
 * RecyclerView notifications. Through ListChangeCallback it also runs queued runnables.
 * updateStory and updateStories refresh rows with an integer payload, and the payload-aware bind
 * maps that payload to one StoryViewHolder update method.
 */
package com.veltadex.juvenile.ui.player

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.model.StoryVideoListItem
import com.veltadex.juvenile.ui.widget.ListDiffer

class VideoListAdapter(
    private val contract: VideoListContract,
    private val typeTwo: Boolean,
    private val sourceTag: String?,
    private val hasMore: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ListUpdateCallback,
    ListDiffer.ListChangeCallback {

    /**
     * Holds actions queued by runAfterUpdate. They run in insertion order and the list is cleared
     * afterwards.
     */
    private val pendingRunnables = mutableListOf<Runnable>()
    private val diffCallback = DiffCallback()
    /**
     * The adapter is passed twice, once as the update callback and once as the change callback.
     * diffCallback decides identity and content equality.
     */
    private val differ = ListDiffer<StoryVideoListItem>(this, diffCallback, this)

    private var submitting = false

    private var footerVisible = false

    fun setFooterVisible(visible: Boolean) {
        // Only a change of state does anything. Showing the footer notifies an insert at the old
        // count, so with 5 stories the footer is inserted at position 5. Hiding it notifies
        // nothing here, so callers report the removal themselves, as submitStories does.
        if (footerVisible != visible) {
            // The count is read before the flag flips, because itemCount depends on footerVisible.
            val previousItemCount = itemCount
            footerVisible = visible
            if (visible) {
                notifyItemInserted(previousItemCount)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Both row types inflate the same layout. The footer holder shows its loading view and
        // receives typeTwo as its back-button flag.
        return when (viewType) {
            ITEM_STORY -> {
                val view = inflater.inflate(R.layout.item_story_video_list, parent, false)
                StoryViewHolder(
                    view, typeTwo, sourceTag, hasMore
                )
            }
            ITEM_FOOTER -> {
                val view = inflater.inflate(R.layout.item_story_video_list, parent, false)
                VideoLoadingViewHolder(
                    view, typeTwo, contract
                )
            }
            else -> super.createViewHolder(parent, viewType)
        }
    }

    override fun getItemCount(): Int {
        val base = differ.currentList.size
        // One extra slot is counted for the footer. With 5 stories and the footer shown this
        // returns 6, and position 5 is the footer.
        return if (footerVisible) base + 1 else base
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoryViewHolder) {
            // The last-row flag is true only at the final adapter position. While the footer is
            // shown, that position belongs to the footer, so no story row gets true.
            holder.bind(
                differ.currentList[position].getStory(), contract,
                position == itemCount - 1
            )
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>
    ) {
        if (holder is StoryViewHolder) {
            if (payloads.isNotEmpty()) {
                // Only the first payload is read. Any value that is not one of the PAYLOAD
                // constants falls back to a full bind.
                val payload = payloads[0]
                if (payload == PAYLOAD_SUPPORT) {
                    holder.updateSupport(
                        differ.currentList[position].getStory()
                    )
                } else if (payload == PAYLOAD_COLLECT) {
                    holder.updateCollect(differ.currentList[position].getStory())
                } else if (payload == PAYLOAD_FOLLOW) {
                    holder.updateFollow(differ.currentList[position].getStory())
                } else if (payload == PAYLOAD_STORY) {
                    holder.updateStory(
                        differ.currentList[position].getStory()
                    )
                } else {
                    holder.bind(
                        differ.currentList[position].getStory(), contract,
                        position == itemCount - 1
                    )
                }
            } else {
                // An empty payload list means a full rebind through the two-argument overload.
                onBindViewHolder(holder, position)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // While the footer is visible it is always the final position. Every other position is a
        // story row.
        return if (footerVisible && position == itemCount - 1) {
            ITEM_FOOTER
        } else {
            ITEM_STORY
        }
    }

    fun submitStories(data: List<Story>, source: String) {
        submitting = true
        // The footer is hidden before the diff runs, so the count matches the story list. When the
        // new list is longer, the old footer slot is reported as changed, otherwise as removed.
        // For example, with 5 stories plus the footer and a new list of 8, position 5 is notified
        // as changed.
        if (data.size > differ.currentList.size) {
            if (footerVisible) {
                val previousItemCount = itemCount
                setFooterVisible(visible = false)
                notifyItemChanged(previousItemCount - 1)
            }
        } else {
            if (footerVisible) {
                val previousItemCount = itemCount
                setFooterVisible(false)
                notifyItemRemoved(previousItemCount - 1)
            }
        }
        // Every story is wrapped with the same source, which DiffCallback compares when deciding
        // whether contents differ.
        differ.submitList(data.map { item ->
            StoryVideoListItem(
                item, source
            )
        })
    }

    fun updateStory(story: Story) {
        val contentChangedPositions = mutableListOf<Int>()
        val updatedCurrentList: List<StoryVideoListItem> =
            differ.currentList.toList().mapIndexed { index, item ->
                var newItem = item
                // Matches by storyId, so every position showing this story gets the story
                // payload.
                if (item.getStory().storyId == story.storyId) {
                    contentChangedPositions.add(index)
                    newItem = item.setStory(story)
                }
                newItem
            }
        // Notifications go out only after the whole list has been scanned. An id found at no
        // position notifies nothing.
        contentChangedPositions.forEach {
            notifyItemChanged(it, PAYLOAD_STORY)
        }
    }

    /**
     * Matches by index, not by search: position i is notified only when storyList has an entry at
     * i with the same storyId. For example, list ids [7, 8, 9] with storyList ids [7, 9] notify
     * position 0 only.
     */
    fun updateStories(storyList: List<Story>) {
        val positionToUpdate = mutableListOf<Int>()
        val updatedCurrentList: List<StoryVideoListItem> =
            differ.currentList.toList().mapIndexed { index, item ->
                if (index >= 0 && storyList.size > index && item.getStory().storyId == storyList[index].storyId) {
                    item.setStory(storyList[index])
                    positionToUpdate.add(index)
                }
                item
            }
        // 根据下标位置，批量更新item
        positionToUpdate.forEach { position ->
            notifyItemChanged(position, PAYLOAD_STORY)
        }
    }

    fun getStory(position: Int): Story? {
        val currentList = differ.currentList
        // Returns null outside the story range. This includes the footer position, whose index
        // equals the list size.
        if (position < 0 || currentList.size <= position) return null
        return differ.currentList[position].getStory()
    }

    /**
     * Queued actions run together the next time runPendingActions is called, either from
     * onCurrentListChanged or directly.
     */
    fun runAfterUpdate(runnable: Runnable) {
        pendingRunnables.add(runnable)
    }

    override fun onChanged(position: Int, count: Int, payload: Any?) {
        // The diff's own payload is not passed on. The constant 1 matches no PAYLOAD value, so
        // these rows get a full bind.
        notifyItemRangeChanged(position, count, 1)
    }

    override fun onInserted(position: Int, count: Int) {
        notifyItemRangeInserted(position, count)
    }

    override fun onRemoved(position: Int, count: Int) {
        notifyItemRangeRemoved(position, count)
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onCurrentListChanged() {
        runPendingActions()
    }

    fun runPendingActions() {
        submitting = false
        pendingRunnables.forEach { runnable ->
            runnable.run()
        }
        pendingRunnables.clear()
    }

    /**
     * Identity is storyId, so an edited story keeps its row and is reported as changed rather than
     * removed and reinserted.
     */
    class DiffCallback : DiffUtil.ItemCallback<StoryVideoListItem>() {
        override fun areItemsTheSame(
            oldItem: StoryVideoListItem,
            newItem: StoryVideoListItem
        ): Boolean {
            return oldItem.getStory().storyId == newItem.getStory().storyId
        }

        override fun areContentsTheSame(
            oldItem: StoryVideoListItem,
            newItem: StoryVideoListItem
        ): Boolean {
            // Equal stories are unchanged. Unequal stories with the same id count as unchanged
            // when their source differs and as changed when it matches. For example, story 7
            // edited and resubmitted under the same source is rebound, but under a new source it
            // is not.
            if (oldItem.getStory() == newItem.getStory()) return true
            return oldItem.getStory().storyId == newItem.getStory().storyId && oldItem.source != newItem.source
        }
    }

    companion object {
        private const val ITEM_STORY = 1

        private const val ITEM_FOOTER = 2

        /**
         * payload: only [StoryViewHolder.updateSupport]
         */
        private var PAYLOAD_SUPPORT = 10001

        /**
         * payload: only [StoryViewHolder.updateCollect]
         */
        private var PAYLOAD_COLLECT = 10002

        /**
         * payload: [StoryViewHolder.updateFollow]
         */
        private var PAYLOAD_FOLLOW = 10003

        /**
         * payload: only [StoryViewHolder.updateStory]
         */
        private var PAYLOAD_STORY = 10004
    }

}
