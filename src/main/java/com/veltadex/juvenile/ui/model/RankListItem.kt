/*
 * Wraps one ranked author or story with its rank id, position and trend, built from a rank entry
 * by two factory methods that share the same defaults. The generic diff config matches entries by
 * rank id and counts them as unchanged only when every field, the wrapped data included, is equal.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.RankItem
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil

data class RankListItem<T>(val id: Int, val data: T, val order: Int, val trend: String) {
    companion object {
        fun fromAuthorItem(item: RankItem): RankListItem<Author> {
            val rankId = item.id ?: -1
            val author = Author.fromSummary(item.author)
            // A missing weight gives order 1 and a missing trend gives the string "new", in both
            // factory methods.
            val order = item.weight ?: 1
            val trend = item.rankTrend ?: "new"
            return RankListItem(rankId, author, order, trend)
        }

        fun fromArticleItem(item: RankItem): RankListItem<Story> {
            val rankId = item.id ?: -1
            val story = Story.fromDto(item.article)
            val order = item.weight ?: 1
            val trend = item.rankTrend ?: "new"
            return RankListItem(rankId, story, order, trend)
        }

        /**
         * T must be given at the call site, as in createAsyncDiffer<Story>(), since no argument
         * fixes it.
         */
        fun <T> createAsyncDiffer(): AsyncDifferConfig<RankListItem<T>> =
            AsyncDifferConfig.Builder(RankListItemDiffCallback<T>()).build()

        class RankListItemDiffCallback<T> : DiffUtil.ItemCallback<RankListItem<T>>() {
            override fun areItemsTheSame(oldItem: RankListItem<T>, newItem: RankListItem<T>): Boolean =
                oldItem.id == newItem.id

            override fun areContentsTheSame(oldItem: RankListItem<T>, newItem: RankListItem<T>): Boolean =
                oldItem == newItem
        }
    }
}
