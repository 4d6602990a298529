/*
 * Backs an author screen. It loads the author's profile and their paged stories and exposes each
 * as ApiResponse LiveData with loading, success and error states. authorId should be set before
 * the other calls, because its setter creates the story pager that pagingSource, loadStories and
 * loadMoreStories read, and a new id replaces that pager. toggleFollow shows the new follow state
 * at once, sends the request, and on success hands the result to the pager.
 */
package com.veltadex.juvenile.ui.author2

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.FollowRepository
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.model.Story
import io.reactivex.android.schedulers.AndroidSchedulers

class AuthorViewModel(application: Application): RxAndroidViewModel(application) {

    /**
     * Starts at -1. Setting the same id again keeps the existing pager and the pages it has
     * loaded.
     */
    var authorId = -1
        set(value) {
            if (field != value) {
                authorStoriesPagination = StoryRepository.getAuthorPager(value)
            }
            field = value
        }

    /**
     * Makes toggleFollow ignore further taps while a follow request is in flight.
     */
    private var followPending = false

    private lateinit var authorStoriesPagination: StoryRepository.AuthorStoryPager

    val loadStarted = MutableLiveData<Boolean>().apply { value = false }

    val author: MutableLiveData<ApiResponse<Author>> = MutableLiveData()

    val stories: MutableLiveData<ApiResponse<List<Story>>> = MutableLiveData()

    val pagingSource: StoryRepository.StoryPager
        get() = authorStoriesPagination

    private fun initPagination(authorId: Int) {
        // Creates a pager only when none exists yet, and keeps an existing one even if it belongs
        // to another id.
        if (!::authorStoriesPagination.isInitialized) {
            authorStoriesPagination = StoryRepository.getAuthorPager(authorId)
        }
    }

    private fun trackFollowClick(follow: Boolean) {
        AnalyticsManager.getOrCreate(getApplication<Application>()).dispatchEvent(if (follow) "click_follow_button" else "click_unfollow_button", listOf(
            "author_id" to authorId.toString(),
            "player_type" to "none",
            "button_location" to "author_page"
        ))
    }

    fun loadAuthor(isRefresh: Boolean) {
        // lastOrError keeps only the final author the fetch emits, so only that one is posted as
        // success. A fetch that completes without emitting ends in the error branch.
        val single = FollowRepository.fetchAuthor(authorId, isRefresh)
            .lastOrError()
            .doOnSubscribe { author.postValue(ApiResponse.loading()) }
        subscribeSingle(single, onSuccess = {
            author.postValue(ApiResponse.success(it))
        }, onError = {
            author.postValue(ApiResponse.error(it))
        }).disposeWithAndroidViewModel(this)
    }

    fun toggleFollow() {
        if (followPending) return
        // Does nothing unless the current response carries author data, since the toggled author
        // is built from it.
        val author = author.value?.data ?: return
        val following = !author.isFollowed
        // fansCount moves with the flip. A followed author with 10 fans becomes unfollowed with 9,
        // and an unfollowed one with 10 becomes followed with 11.
        val newAuthor = author.copy(isFollowed = following, fansCount = author.fansCount + if (author.isFollowed) -1 else 1)
        trackFollowClick(following)
        // The new state is shown right away and rolled back if the request fails. The result comes
        // back on the main thread, so the error and the rollback after it are both delivered.
        subscribeSingle(
            FollowRepository.updateFollow(authorId, following).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
                followPending = true
                this@AuthorViewModel.author.postValue(ApiResponse.success(newAuthor))
            },
            onSuccess = {
                this@AuthorViewModel.author.postValue(ApiResponse.success(newAuthor))
                followPending = false
                authorStoriesPagination.updateFollowState(it)
            },
            onError = {
                this@AuthorViewModel.author.value = ApiResponse.error(it)
                this@AuthorViewModel.author.value = ApiResponse.success(author)
                followPending = false
            }
        ).disposeWithAndroidViewModel(this)
    }

    fun loadStories() {
        // Posts what the pager's getStories returns as a success, with no loading state first.
        stories.postValue(ApiResponse.success(authorStoriesPagination.getStories()))
    }

    fun refreshStories() {
        // Ensures a pager exists, then reloads the first page, posting loading on subscribe and
        // the result afterwards.
        initPagination(authorId)
        subscribeSingle(authorStoriesPagination.refreshFirstPage().doOnSubscribe { stories.postValue(ApiResponse.loading()) }, onSuccess = {
            stories.postValue(ApiResponse.success(it))
        }, onError = {
            stories.postValue(ApiResponse.error(it))
        }).disposeWithAndroidViewModel(this)
    }

    fun loadMoreStories() {
        // Posts nothing when the pager reports no further page.
        if (!authorStoriesPagination.hasNextPage()) return
        initPagination(authorId)
        subscribeSingle(authorStoriesPagination.nextPage().doOnSubscribe { stories.postValue(ApiResponse.loading()) }, onSuccess = {
            stories.postValue(ApiResponse.success(it))
        }, onError = {
            stories.postValue(ApiResponse.error(it))
        }).disposeWithAndroidViewModel(this)
    }

}
