/*
 * Holds a recommendation card built from a category, with its authors and a select-all flag that
 * has to stay in step with the per-author flags. selectAll pushes one value down to every author,
 * updateAllSelected recomputes the card flag after single authors change, and selectionMap exports
 * author ids with their flags. The diff config matches cards by id and compares contents by
 * data-class equality.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.Category
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil

data class FollowRecommendCard(
    val id: Int,
    val title: String,
    val description: String,
    val authorList: List<FollowRecommendAuthor>,
    var isAllSelected: Boolean,
    val weight: Int?
) {

    /**
     * Sets the card flag and every author flag to the same value, so a following updateAllSelected
     * gives back that value.
     */
    fun selectAll(selected: Boolean) {
        isAllSelected = selected
        // 所有作者跟随改变
        for (author in authorList) author.isSelected = selected
    }

    fun updateAllSelected() {
        // 任何一个未选中时，isAllSelected为false
        var allSelected = true
        // ANDs all author flags, for example [true, false, true] gives false; an empty author list
        // leaves the result true.
        for (author in authorList) allSelected = allSelected and author.isSelected
        isAllSelected = allSelected
    }

    fun selectionMap(): Map<Int, Boolean> {
        val ret = mutableMapOf<Int, Boolean>()
        // Authors sharing an id fall onto one key, and the last one in the list wins.
        for (author in authorList) ret[author.id] = author.isSelected
        return ret
    }

    companion object {

        fun fromItem(item: Category): FollowRecommendCard {
            val cardId = item.id ?: -1
            val title = item.name ?: ""
            val description = item.description ?: ""
            val authorList =
                    item.authors?.let { list ->
                        list.mapTo(mutableListOf()) {
                            val author = FollowRecommendAuthor.fromItem(it)
                            // Each author starts with the category's choose-all value, matching
                            // the card flag passed to the constructor below.
                            author.isSelected = item.isChooseAll ?: false
                            author
                        }
                    } ?: emptyList()
            val weight = item.weight
            return FollowRecommendCard(
                cardId,
                title,
                description,
                authorList,
                item.isChooseAll ?: false,
                weight
            )
        }

        fun createAsyncDiffer(): AsyncDifferConfig<FollowRecommendCard> =
            AsyncDifferConfig.Builder(FollowRecommendCardDiffCallback()).build()

        class FollowRecommendCardDiffCallback : DiffUtil.ItemCallback<FollowRecommendCard>() {
            override fun areItemsTheSame(oldItem: FollowRecommendCard, newItem: FollowRecommendCard): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: FollowRecommendCard, newItem: FollowRecommendCard): Boolean =
                oldItem == newItem
        }
    }
}
