/*
 * Wraps a followed author for a list, converting it through Author.fromSearchItem and using the
 * current instant as ISO-8601 text when no follow time is given.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.FollowedAuthor

import org.threeten.bp.Instant

data class FollowAuthorItem(
    val author: Author,
    val followAt: String
) {
    companion object {
        fun fromItem(item: FollowedAuthor) = FollowAuthorItem(
            author = Author.fromSearchItem(item),
            followAt = item.followAt ?: Instant.now().toString()
        )
    }
}
