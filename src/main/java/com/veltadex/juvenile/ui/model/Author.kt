/*
 * Converts three nullable network author models into a non-null Author, using -1 for a missing id,
 * an empty string for missing text, 0 for missing counts, false for the follow flag and an empty
 * list for tags. The three mappers differ only in which fields their source carries. createDiffer
 * gives list adapters a diff config that matches rows by id and redraws a row when any field
 * differs.
 */
package com.veltadex.juvenile.ui.model

import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.DiffUtil
import com.veltadex.juvenile.model.AuthorDetail
import com.veltadex.juvenile.model.AuthorInfo
import com.veltadex.juvenile.model.FollowedAuthor

data class Author(
    val id: Int = -1,
    val name: String = "",
    val title: String = "",
    val introduction: String = "",
    val identifiedInfo: String = "",
    val avatar: String = "",
    val articleCount: Int = 0,
    val fansCount: Int = 0,
    val likeCount: Int = 0,
    var isFollowed: Boolean = false,
    val tags: List<Tag> = emptyList()
) {
    companion object {
        /**
         * The summary source has no counts or tags, so articleCount, fansCount and likeCount stay
         * 0 and tags stay empty. The avatar falls back from the large avatar to the default
         * avatar, then to "".
         */
        fun fromSummary(item: AuthorInfo) =
            Author(
                id = item.id ?: -1,
                name = item.nickname ?: "",
                title  = item.title ?: "",
                introduction = item.introduction ?: "",
                identifiedInfo = item.officialCertification ?: "",
                avatar = item.avatar?.large ?: (item.defaultAvatar ?: ""),
                isFollowed = item.currentUserIsFollowed ?: false
            )

        /**
         * This is the only mapper that fills fansCount and likeCount. likeCount is taken from
         * finalSupportCounts, and each tag goes through Tag.fromItem.
         */
        fun fromItem(item: AuthorDetail) =
            Author(
                id = item.id ?: -1,
                name = item.nickname ?: "",
                title  = item.title ?: "",
                introduction = item.introduction ?: "",
                identifiedInfo = item.officialCertification ?: "",
                avatar = item.avatar?.large ?: (item.defaultAvatar ?: ""),
                articleCount = item.articleCounts ?: 0,
                fansCount = item.fansCounts ?: 0,
                likeCount = item.finalSupportCounts ?: 0,
                isFollowed = item.currentUserIsFollowed ?: false,
                tags = item.tags?.map { Tag.fromItem(it) } ?: emptyList()
            )

        /**
         * Maps the same fields as fromItem except fansCount and likeCount, which keep their
         * default of 0.
         */
        fun fromSearchItem(item: FollowedAuthor) =
            Author(
                id = item.id ?: -1,
                name = item.nickname ?: "",
                title  = item.title ?: "",
                introduction = item.introduction ?: "",
                identifiedInfo = item.officialCertification ?: "",
                avatar = item.avatar?.large ?: (item.defaultAvatar ?: ""),
                articleCount = item.articleCounts ?: 0,
                isFollowed = item.currentUserIsFollowed ?: false,
                tags = item.tags?.map { Tag.fromItem(it) } ?: emptyList()
            )

        /**
         * The config runs areItemsTheSame first and checks contents only for rows whose items
         * match.
         */
        fun createDiffer() = AsyncDifferConfig.Builder(AuthorDiffCallback()).build()

        private class AuthorDiffCallback :
            DiffUtil.ItemCallback<Author>() {
            override fun areItemsTheSame(oldItem: Author, newItem: Author): Boolean {
                // Every author whose id was missing maps to -1, so all such authors count as the
                // same item.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Author, newItem: Author): Boolean {
                // Data class equality covers every constructor property, so a change in isFollowed
                // or in tags marks the row as changed.
                return oldItem == newItem
            }
        }
    }
}
