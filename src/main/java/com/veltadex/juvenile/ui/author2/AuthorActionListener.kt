/*
 * Receives taps on an author row and its follow button.
 */
package com.veltadex.juvenile.ui.author2

interface AuthorActionListener {
    fun onAuthorClick(authorId: Int)

    fun onFollowClick(authorId: Int, follow: Boolean)
}
