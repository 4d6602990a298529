/*
 * Turns an author summary into a selectable entry, using -1 for a missing id and empty strings for
 * a missing nickname or large avatar, with selection starting false.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.AuthorSummary

data class FollowRecommendAuthor(
    val id: Int,
    val name: String = "",
    val avatar: String = "",
    var isSelected: Boolean = false
) {
    companion object {
        fun fromItem(item: AuthorSummary): FollowRecommendAuthor {
            val authorId = item.id ?: -1
            val name = item.nickname ?: ""
            val avatar = item.avatar?.large ?: ""
            return FollowRecommendAuthor(authorId, name, avatar)
        }
    }
}
