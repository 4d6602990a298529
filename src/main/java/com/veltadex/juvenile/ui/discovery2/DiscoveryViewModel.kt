/*
 * Holds the discovery screen's state as LiveData: two ranked lists (authors and stories), each
 * wrapped in an ApiResponse, plus lists of per-item follow and like changes. loadStories and
 * loadAuthors publish a loading state when their repository request is subscribed, then success or
 * error on the main thread, and the subscription is tied to this view model. followAuthor and
 * likeStory send the change first. On success they scan the currently loaded list for matching
 * entries and post (id, state) pairs, so they only produce output once that list holds data.
 * Failures are shown through showError.
 */
package com.veltadex.juvenile.ui.discovery2

import io.reactivex.android.schedulers.AndroidSchedulers
import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.AuthorRepository
import com.veltadex.juvenile.data.DiscoveryRepository
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.model.RankListItem
import com.veltadex.juvenile.ui.model.Story

class DiscoveryViewModel(application: Application) : RxAndroidViewModel(application) {

    /**
     * Observers see loading when the request starts, then either success with the ranked list or
     * error.
     */
    val authors: MutableLiveData<ApiResponse<List<RankListItem<Author>>>> = MutableLiveData()
    val stories: MutableLiveData<ApiResponse<List<RankListItem<Story>>>> = MutableLiveData()

    /**
     * Each pair is an author id and its new follow state, one per matching loaded entry; it
     * carries changes rather than the whole list.
     */
    val authorFollowStates: MutableLiveData<List<Pair<Int, Boolean>>> = MutableLiveData()
    /**
     * Each pair is a story id and its new like state, one per matching loaded story.
     */
    val storyLikeStates: MutableLiveData<List<Pair<Long, Boolean>>> = MutableLiveData()

    fun loadStories() {
        // The loading value is set on subscription, before any result, and observeOn keeps the
        // success and error writes on the main thread.
        DiscoveryRepository.getArticles()
                .doOnSubscribe { stories.value = ApiResponse.loading() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({
                    stories.value = ApiResponse.success(it)
                }, {
                    stories.value = ApiResponse.error(it)
                })
                .disposeWithAndroidViewModel(this)
    }

    fun loadAuthors() {
        DiscoveryRepository.getAuthors()
                .doOnSubscribe { authors.value = ApiResponse.loading() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({
                    authors.value = ApiResponse.success(it)
                }, {
                    authors.value = ApiResponse.error(it)
                })
                .disposeWithAndroidViewModel(this)
    }

    fun followAuthor(authorId: Int) {
        AuthorRepository.updateFollow(authorId, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({ _ ->
                    // every loaded entry of this author is now followed
                    val list = authors.value?.data?.filter { it.data.id == authorId }?.map { it.copy() }
                            ?.toList()?.map { it.data.id to true }
                    // With no loaded author data, the list is null and nothing is posted; with no
                    // matching entry, an empty list is posted.
                    list?.let { authorFollowStates.value = it }
                }, {
                    showError(it, getApplication())
        })
    }

    fun likeStory(storyId: Long, like: Boolean) {
        StoryRepository.likeStory(storyId, like)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeCompletable({
                    // Pairs carry the like argument, so unliking posts false; for example,
                    // likeStory(7, false) with story 7 loaded once posts [(7, false)].
                    val list = stories.value?.data?.filter { it.data.storyId == storyId }?.map { it.copy() }
                            ?.toList()?.map { it.data.storyId to like }
                    list?.let { storyLikeStates.value = it }
                }, {
                    showError(it, getApplication())
        })
    }

}
