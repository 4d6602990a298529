/*
 * Declares the callbacks that video rows and the loading row make to the hosting screen, and
 * extends AuthorActionListener. VideoListAdapter passes one instance to every story row's bind,
 * and VideoLoadingViewHolder calls navigateBack with the default argument.
 */
package com.veltadex.juvenile.ui.player

import com.veltadex.juvenile.ui.author2.AuthorActionListener
import com.veltadex.juvenile.ui.model.DiscoveryEvent
import com.veltadex.juvenile.ui.widget.quiz.Answer
import com.veltadex.library.social.share.ShareContent

/**
 * Callbacks from the video rows to the host screen. navigateBack defaults finish to false.
 */
interface VideoListContract : AuthorActionListener {
    fun onLikeChanged(articleId: Long, isLiked: Boolean)
    fun onShare(articleId: Long, shareContent: ShareContent)
    fun onEventClicked(event: DiscoveryEvent)
    fun onQuizAnswered(storyId: Long, position: Int, answer: Answer)
    fun onFavoriteChanged(articleId: Long, isFavorite: Boolean)
    fun onPageChanged(position: Int)
    fun onPlaybackEnded()
    fun getTopInset(): Int
    fun navigateBack(finish: Boolean = false)
}
