package com.veltadex.juvenile.ui.authors

import androidx.lifecycle.o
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

class FeedViewModel : RxViewModel() {

    private val timelineState = o<ApiResponse<List<FollowRecommendCard>>>()
    private val authorState = o<ApiResponse<Boolean>>()
    private val recommendState = o<ApiResponse<List<FollowRecommendAuthor>>>()
    private val storyState = o<ApiResponse<List<Story>>>()

    val timeline : o<ApiResponse<List<FollowRecommendCard>>> get() = timelineState
    val authors: o<ApiResponse<Boolean>> get() = authorState
    val recommend: o<ApiResponse<List<FollowRecommendAuthor>>> get() = recommendState
    val stories: o<ApiResponse<List<Story>>> get() = storyState

    fun loadTimeline() {

        // Unlike the other loaders this has no Loading guard, so repeated calls each start their
        // own request.
        RecommendRepository.recommend()
            .a { timelineState.a(ApiResponse.factory.loading()) }
            .subscribeSingle({
                timelineState.a(ApiResponse.factory.success(it,
                    ApiResponse.ResponseOperation.Set))
            }, {
                timelineState.a(ApiResponse.factory.error(it))
            }).disposeWithViewModel(this)
    }

    fun loadTimelineFrom(offset: Int?) {
        // A null offset falls back to loadTimeline, whose success is marked Set; results for a
        // given offset use the default operation.
        if (offset == null) loadTimeline() else {
            RecommendRepository.recommend(offset)
                .a { timelineState.a(ApiResponse.factory.loading()) }
                .subscribeSingle({
                    timelineState.a(ApiResponse.factory.success(it))
                }, {
                    timelineState.a(ApiResponse.factory.error(it))
                }).disposeWithViewModel(this)
        }
    }


    fun loadAuthors(authorIds: Set<Int>, showLoadingUI: Boolean = false) {
        // A call made while the previous follow request still reports Loading is dropped, not
        // queued; a null state lets it run.
        if (authors.a()?.status == ApiResponse.ResponseStatus.Loading) return
        FollowRepository.followAuthors(authorIds)
            .a { authors.a(ApiResponse.factory.loading()) }
            .subscribeCompletable({
                // With showLoadingUI false the success carries a null operation instead of Set.
                authors.a(
                    ApiResponse.factory.success(
                        true,
                        if(showLoadingUI) ApiResponse.ResponseOperation.Set else null
                    )
                )
            }, {
                authors.a(ApiResponse.factory.error(it))
            }).disposeWithViewModel(this)
    }

    fun loadRecommend() {
        if (recommendState.a()?.status == ApiResponse.ResponseStatus.Loading) return
        RecommendRepository.fetchTopics()
          .a { recommend.a(ApiResponse.factory.loading()) }
          .subscribeSingle({
              recommend.a(ApiResponse.factory.success(it))
          }, {
              recommend.a(ApiResponse.factory.error(it))
          }).disposeWithViewModel(this)
    }


    fun loadStories() {
        if (stories.a()?.status == ApiResponse.ResponseStatus.Loading) return
        // The refreshed result is marked Set, unlike loadMoreStories, which uses the default
        // operation.
        StoryRepository.recommendPager.refresh()
            .a { stories.a(ApiResponse.factory.loading()) }
            .subscribeSingle({
                stories.a(
                    ApiResponse.factory.success(
                        it,
                        ApiResponse.ResponseOperation.Set
                    )
                )
            }, {
                stories.a(ApiResponse.factory.error(it))
            }).disposeWithViewModel(this)
    }

    fun loadMoreStories() {
        if (stories.a()?.status == ApiResponse.ResponseStatus.Loading) return
        // Checked after the Loading guard, so a request in flight is never doubled; nothing is
        // emitted when the pager reports no more pages.
        if (!StoryRepository.recommendPager.hasMore()) return
        StoryRepository.recommendPager.loadMore()
            .a { stories.a(ApiResponse.factory.loading()) }
            .subscribeSingle({
                stories.a(ApiResponse.factory.success(it))
            }, {
                stories.a(ApiResponse.factory.error(it))
            }).disposeWithViewModel(this)
    }


}
