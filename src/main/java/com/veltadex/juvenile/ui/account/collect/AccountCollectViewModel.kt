/*
 * Holds the paged list of collected stories and publishes it to the grid as ApiResponse LiveData.
 * loadStories replaces the list with the first page. loadMore fetches the page after the last
 * item's collectAt and appends it. filterFavourites publishes the loaded stories after applying
 * the repository's cached collect states. Results are handled on the main thread, and every
 * subscription is disposed with the view model.
 */
package com.veltadex.juvenile.ui.account.collect

import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxViewModel
import com.veltadex.juvenile.core.api.disposeWithViewModel
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.ui.model.CollectStoryItem
import com.veltadex.juvenile.ui.model.Story
import io.reactivex.android.schedulers.AndroidSchedulers

class AccountCollectViewModel : RxViewModel() {

    val storiesLiveData = MutableLiveData<ApiResponse<List<Story>>>()

    /**
     * This backing list holds every loaded item, unfiltered and in page order. The last item's
     * collectAt is the cursor for the next page.
     */
    private val stories: ArrayList<CollectStoryItem> = arrayListOf()

    /**
     * Cleared when a page comes back empty; each fresh load sets it back to true.
     */
    private var hasMore = true

    /**
     * Prevents overlapping page requests. It is set on subscribe and cleared on both success and
     * error.
     */
    private var loadingMore = false

    /**
     * Returns a copy, so callers cannot change the backing list and don't see pages loaded later.
     */
    val storyList: List<CollectStoryItem>
        get() = stories.toList()


    fun loadStories() {
        StoryRepository
            .getCollectedStories()
            .doOnSubscribe {
                // Loading is published as soon as the request is subscribed, before any result
                // comes back.
                storiesLiveData.value = ApiResponse.loading()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle(
                { list ->
                    hasMore = true
                    // A fresh load throws away earlier pages instead of appending to them.
                    stories.clear()
                    stories.addAll(list)
                    // The first page is published unfiltered, ignoring cached collect states,
                    // whereas later pages go through filterFavourites.
                    storiesLiveData.value = ApiResponse.success(ArrayList<Story>().apply {
                        stories.toList().forEach {
                            add(it.story)
                        }
                    })
                },
                {
                    storiesLiveData.value = ApiResponse.error(it)
                }
            ).disposeWithViewModel(this)
    }

    fun loadMore() {
        // With 20 loaded stories and no request in flight, the next page starts after the 20th
        // item's collectAt. An empty list has no cursor, so nothing is fetched.
        if (stories.isEmpty() || !hasMore || loadingMore) return
        StoryRepository.getCollectedStories(stories.last().collectAt)
            .doOnSubscribe { storiesLiveData.value = ApiResponse.loading();loadingMore = true }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle(
                {
                    // An empty page ends paging; the unchanged list is still republished, through
                    // the cached collect states, so a story removed meanwhile stays out.
                    if (it.isEmpty()) {
                        hasMore = false
                    }
                    stories.addAll(it)
                    filterFavourites()
                    loadingMore = false
                },
                {
                    // hasMore stays true on error, so a later scroll retries from the same cursor.
                    storiesLiveData.value = ApiResponse.error(it)
                    loadingMore = false
                }
            ).disposeWithViewModel(this)
    }

    /**
     * Stories with a cached state take that state, others keep their own; only collected ones are
     * published. The backing list is left as it was, and each page load publishes through here.
     */
    fun filterFavourites() {
        // The cache is read once and then used for every story in the map below.
        val favouriteStates = StoryRepository.favouriteCache.snapshot()
        val favouriteList =
            stories.toList().map {
                // For example, with a cache of {7: false}, story 7 becomes uncollected and is
                // dropped, while story 8, which has no entry, keeps its own flag. A key whose
                // value is null counts as not collected.
                if (favouriteStates.keys.contains(it.story.storyId)) {
                    it.story.copy(isCurrentUserCollected = favouriteStates[it.story.storyId] ?: false)
                } else it.story.copy()
            }.filter { it.isCurrentUserCollected }
        // The result is published even when empty, which makes the grid show its empty hint.
        storiesLiveData.value = ApiResponse.success(favouriteList)
    }
}
