/*
 * Holds the paged story list for one tag and publishes each loading, success and error state
 * through the stories LiveData. Setting tagId creates the pager, so it must happen before refresh,
 * loadMore, emitCurrentStories or getPagination; otherwise they access an uninitialised lateinit.
 */
package com.veltadex.juvenile.ui.tag

import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxViewModel
import com.veltadex.juvenile.core.api.disposeWithViewModel
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.data.StoryRepository.StoryPager
import com.veltadex.juvenile.ui.model.Story

class TagViewModel : RxViewModel() {

    private lateinit var pagination: StoryRepository.TagStoryPager

    /**
     * Each new value replaces the pager, which discards any pages loaded for the previous tag.
     */
    var tagId: Int = -1
        set(value) {
            field = value
            pagination = StoryRepository.getTagPager(value)
        }

    val stories = MutableLiveData<ApiResponse<List<Story>>>()

    fun getPagination(): StoryPager = pagination

    fun refresh() {
        val single = pagination.refreshFirstPage()
            .doOnSubscribe {
                stories.postValue(ApiResponse.loading())
            }
        single.subscribeSingle({
            stories.postValue(ApiResponse.success(it))
        }, {
            stories.postValue(ApiResponse.error(it))
        }).disposeWithViewModel(this)
    }

    fun loadMore() {
        if (!pagination.hasNextPage()) {
            return
        }
        val single = pagination.nextPage()
            .doOnSubscribe {
                stories.postValue(ApiResponse.loading())
            }
        single.subscribeSingle({
            stories.postValue(ApiResponse.success(it))
        }, {
            stories.postValue(ApiResponse.error(it))
        }).disposeWithViewModel(this)
    }

    fun emitCurrentStories() {
        // Posts the pager's current list as a success without making any request.
        stories.postValue(ApiResponse.success(pagination.getStories()))
    }
}
