/*
 * Loads data for a feed screen and exposes it as LiveData: a recommended timeline, the result of
 * following authors, recommended authors and recommended stories. Each method subscribes to a
 * repository Rx source, posts Loading on subscribe, switches to the main thread, then posts
 * success or error. Most methods return early while their own state is Loading, so calls cannot
 * overlap. First-page loads tag success with ResponseOperation.Set, and later pages leave it off.
 */
package com.veltadex.juvenile.ui.authors

import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxViewModel
import com.veltadex.juvenile.core.api.disposeWithViewModel
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.FollowRepository
import com.veltadex.juvenile.data.RecommendRepository
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.ui.model.FollowRecommendAuthor
import com.veltadex.juvenile.ui.model.FollowRecommendCard
import com.veltadex.juvenile.ui.model.Story
import io.reactivex.android.schedulers.AndroidSchedulers

class FeedViewModel : RxViewModel() {

    /**
     * Each backing field holds the latest ApiResponse for one operation, and its status is also
     * read as the in-flight guard.
     */
    private val timelineState = MutableLiveData<ApiResponse<List<FollowRecommendCard>>>()
    private val followState = MutableLiveData<ApiResponse<Boolean>>()
    private val recommendState = MutableLiveData<ApiResponse<List<FollowRecommendAuthor>>>()
    private val storyState = MutableLiveData<ApiResponse<List<Story>>>()

    val timeline : MutableLiveData<ApiResponse<List<FollowRecommendCard>>> get() = timelineState
    val followResult: MutableLiveData<ApiResponse<Boolean>> get() = followState
    val recommend: MutableLiveData<ApiResponse<List<FollowRecommendAuthor>>> get() = recommendState
    val stories: MutableLiveData<ApiResponse<List<Story>>> get() = storyState

    fun loadTimeline() {

        // There is no Loading guard here, so a repeated call starts a second request into the same
        // LiveData.
        RecommendRepository.recommend()
            .doOnSubscribe { timelineState.value = ApiResponse.factory.loading() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle({
                // ResponseOperation.Set marks this as a fresh first page, unlike the offset path
                // below.
                timelineState.value = ApiResponse.factory.success(it,
                    ApiResponse.ResponseOperation.Set)
            }, {
                timelineState.value = ApiResponse.factory.error(it)
            }).disposeWithViewModel(this)
    }

    fun loadTimelineFrom(offset: Int?) {
        // A null offset means no page position is known, so this falls back to the first-page
        // load.
        if (offset == null) loadTimeline() else {
            RecommendRepository.recommend(offset)
                .doOnSubscribe { timelineState.value = ApiResponse.factory.loading() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({
                    // The default operation is used here, so observers can tell a later page from
                    // the Set-tagged first page.
                    timelineState.value = ApiResponse.factory.success(it)
                }, {
                    timelineState.value = ApiResponse.factory.error(it)
                }).disposeWithViewModel(this)
        }
    }


    fun followAuthors(authorIds: Set<Int>, showLoadingUI: Boolean = false) {
        // Returns while a follow request is still Loading, so a double tap sends a single request.
        if (followResult.value?.status == ApiResponse.ResponseStatus.Loading) return
        FollowRepository.followAuthors(authorIds)
            .doOnSubscribe { followResult.value = ApiResponse.factory.loading() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeCompletable({
                // Success always carries true, because the Completable has no value. showLoadingUI
                // only chooses between the Set operation and null.
                followResult.setValue(
                    ApiResponse.factory.success(
                        true,
                        if(showLoadingUI) ApiResponse.ResponseOperation.Set else null
                    )
                )
            }, {
                followResult.value = ApiResponse.factory.error(it)
            }).disposeWithViewModel(this)
    }

    fun loadRecommend() {
        // Returns early while recommendations are Loading.
        if (recommendState.value?.status == ApiResponse.ResponseStatus.Loading) return
        RecommendRepository.fetchTopics()
          .doOnSubscribe { recommend.value = ApiResponse.factory.loading() }
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeSingle({
              recommend.value = ApiResponse.factory.success(it)
          }, {
              recommend.value = ApiResponse.factory.error(it)
          }).disposeWithViewModel(this)
    }


    fun loadStories() {
        if (stories.value?.status == ApiResponse.ResponseStatus.Loading) return
        // Reloads the pager from its first page, and the result replaces the list with the Set
        // operation.
        StoryRepository.recommendPager.refreshFirstPage()
            .doOnSubscribe { stories.value = ApiResponse.factory.loading() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle({
                stories.setValue(
                    ApiResponse.factory.success(
                        it,
                        ApiResponse.ResponseOperation.Set
                    )
                )
            }, {
                stories.value = ApiResponse.factory.error(it)
            }).disposeWithViewModel(this)
    }

    fun loadMoreStories() {
        if (stories.value?.status == ApiResponse.ResponseStatus.Loading) return
        // Returns when the pager reports no further page, so nextPage is only called while one
        // exists.
        if (!StoryRepository.recommendPager.hasNextPage()) return
        StoryRepository.recommendPager.nextPage()
            .doOnSubscribe { stories.value = ApiResponse.factory.loading() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle({
                // No operation is given, which matches the later-page pattern used in
                // loadTimelineFrom.
                stories.value = ApiResponse.factory.success(it)
            }, {
                stories.value = ApiResponse.factory.error(it)
            }).disposeWithViewModel(this)
    }


}
