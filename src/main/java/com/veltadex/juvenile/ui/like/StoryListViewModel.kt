/*
 * Pages through the user's liked stories from StoryRepository and publishes them through
 * storiesState as loading, success or error. loadFirstPage replaces the kept list, and loadMore
 * appends the next page, asking for it with the likeAt value of the last kept item. hasMore and
 * loadingMore stop further page requests once a page comes back empty, or while a request is still
 * running. updateLikeStatus republishes the kept items after merging them with
 * StoryRepository.supportCache. Results are observed on the main thread.
 */
package com.veltadex.juvenile.ui.like

import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxViewModel
import com.veltadex.juvenile.core.api.disposeWithViewModel
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.ui.model.LikeStoryItem
import com.veltadex.juvenile.ui.model.Story
import io.reactivex.android.schedulers.AndroidSchedulers

class StoryListViewModel : RxViewModel() {

    val storiesState = MutableLiveData<ApiResponse<List<Story>>>()
    /**
     * Every page fetched since the last loadFirstPage, in arrival order; the last element is the
     * paging cursor.
     */
    private val storyItems = ArrayList<LikeStoryItem>()
    /**
     * Returns a copy, so callers cannot change the list that loadMore pages from.
     */
    val stories get() = storyItems.toList()
    private var hasMore = true
    private var loadingMore = false

    fun loadFirstPage() {
        StoryRepository.getLikedStories()
                .doOnSubscribe {
                    storiesState.value = ApiResponse.factory.loading()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({
                    hasMore = true
                    // Clearing before appending makes a reload replace the list rather than
                    // duplicate it; hasMore is reset so paging can resume.
                    storyItems.clear()
                    storyItems += it
                    storiesState.value = ApiResponse.factory.success(storyItems.toList().map(LikeStoryItem::story))
                }, {
                    storiesState.value = ApiResponse.factory.error(it)
                })
                .disposeWithViewModel(this)
    }

    fun loadMore() {
        // An empty list has no cursor item, so the first page must succeed before paging starts.
        if (storyItems.isEmpty() || !hasMore || loadingMore) return

        StoryRepository.getLikedStories(storyItems.last().likeAt)
                .doOnSubscribe {
                    storiesState.value = ApiResponse.factory.loading()
                    loadingMore = true
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({
                    // An empty page is the only end signal; a short, non-empty page still allows
                    // another request.
                    if (it.isEmpty()) {
                        hasMore = false
                    }
                    storyItems += it
                    // Published through the cached like states, so a story unliked meanwhile stays out.
                    updateLikeStatus()
                    loadingMore = false
                }, {
                    storiesState.value = ApiResponse.factory.error(it)
                    loadingMore = false
                })
                .disposeWithViewModel(this)
    }

    /**
     * Example: a story whose id is cached as false is copied with false and dropped; a story
     * missing from the cache keeps its own flag and stays only if that flag is already true.
     */
    fun updateLikeStatus() {
        val likeMap = StoryRepository.supportCache.snapshot()
        storiesState.value = ApiResponse.success(storyItems.toList().map {
            val storyId = it.story.storyId
            if (likeMap.keys.contains(storyId)) {
                it.story.copy(isCurrentUserSupported = likeMap[storyId] ?: false)
            } else it.story.copy()
        }.filter {
            it.isCurrentUserSupported
        })
    }
}
