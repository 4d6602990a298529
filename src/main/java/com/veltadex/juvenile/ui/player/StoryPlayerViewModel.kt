/*
 * Drives a story player by loading pages of stories from a pager and publishing them through
 * LiveData as loading, success or error states. Follow, collect, support and share actions first
 * update the local copy in the pager and publish it, then call the server, and follow, collect and
 * support restore the saved copy if the call fails. `source` must be set before any method runs,
 * because every method reads it. Edits are written back into the pager through replaceStory, so
 * later reads of its list see them.
 */
package com.veltadex.juvenile.ui.player

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.FollowRepository
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.model.Story
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class StoryPlayerViewModel(application: Application) : RxAndroidViewModel(application) {

    /**
     * lateinit, so calling any method before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var source : StoryRepository.StoryPager

    /**
     * loadMoreStories reads this state's status to avoid starting a second page fetch while one is
     * running.
     */
    val storyResourceState = MutableLiveData<ApiResponse<List<Story>>>()

    val currentStoryState = MutableLiveData<Story>()

    var autoPlay = true

    val storyListState = MutableLiveData<List<Story>>()

    /**
     * loadStory runs and clears these only when the user is logged in; otherwise they stay queued.
     */
    val pendingActions = ArrayList<Runnable>()

    /**
     * Read once at construction and sent with every read submission in markStoryWatched.
     */
    private val deviceId = AnalyticsManager.getOrCreate(application).deviceId

    /**
     * Selects "type2" rather than "type1" as the player_type in the like and favourite analytics
     * events.
     */
    var alternatePlayer = false

    fun loadStories() {
        autoPlay = true
        // Five pager kinds refresh their first page, quiz pagers reload their current page, and
        // any other pager wraps the stories it already holds in Single.just, so no request is
        // made.
        when (source) {
            is StoryRepository.HomeStoryPager,
            is StoryRepository.DiscoveryStoryPager,
            is StoryRepository.SingleStoryPager,
            is StoryRepository.InteractiveStoryPager,
            is StoryRepository.StaticStoryPager ->
                source.refreshFirstPage()
            is StoryRepository.QuizStoryPager ->
                source.currentPage()
            else ->
                Single.just(source.getStories())
        }.observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
                // Loading is published when the subscription starts, before the result arrives.
                storyResourceState.value = ApiResponse.loading()
        }.subscribeSingle({
            // Set marks this result as replacing the list; loadMoreStories uses the ApiResponse
            // default operation instead.
            storyResourceState.value = ApiResponse.success(it, ApiResponse.ResponseOperation.Set)
        }, {
            storyResourceState.value = ApiResponse.error(it)
        }).disposeWithAndroidViewModel(this)
    }

    /**
     * Fetches a fresh copy of one story. A single-story pager publishes just that story; any other
     * pager stores it at the given position, with no check that the id matches, then republishes
     * the whole list.
     */
    fun playStoryAt(storyId: Long, position: Int) {
        StoryRepository.getStory(storyId).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
                storyResourceState.value = ApiResponse.loading()
        }.subscribeSingle({ result ->
            if (source is StoryRepository.SingleStoryPager) {
                storyResourceState.value = ApiResponse.success(listOf(result))
            } else {
                source.replaceStory(position, result)
                storyResourceState.value = ApiResponse.success(source.getStories())
            }
        }, {
            storyResourceState.value = ApiResponse.error(it)
        }).disposeWithAndroidViewModel(this)
    }

    fun loadMoreStories() {
        // Returns when there is no next page or when any loader has left the state at Loading,
        // which stops repeated scroll events from fetching the same page twice.
        if (!source.hasNextPage() ||
                storyResourceState.value?.status == ApiResponse.ResponseStatus.Loading) return
        source.nextPage().observeOn(AndroidSchedulers.mainThread()).doOnSubscribe {
            storyResourceState.value = ApiResponse.loading()
        }.subscribeSingle({
            storyResourceState.value = ApiResponse.success(it)
        }, {
            storyResourceState.value = ApiResponse.error(it)
        }).disposeWithAndroidViewModel(this)
    }

    fun canLoadMore() = source.hasNextPage()

    // Applies the locally cached follow, support and collect states to the loaded stories.
    fun syncStoryStates() {
        if (!AccountRepository.isLoggedIn()) return
        // Snapshots are taken once, so every story in the mapping sees the same cache contents.
        val followCache = FollowRepository.getFollowingCache().snapshot()
        val favoriteCache = StoryRepository.favouriteCache.snapshot()
        val supportedCache = StoryRepository.supportCache.snapshot()
        AppLogger.instance.debug(this, "Start syncing story states.")
        storyListState.value = source.getStories().map { original ->
            var story = original.copy(author = original.author.copy())
            // Checking the key first separates a cached false from an uncached author, so only
            // cached entries override the story.
            if (followCache.keys.contains(original.authorUid)) {
                story.author.isFollowed = followCache[original.authorUid] ?: false
                AppLogger.instance.debug(this, "Syncing author follow state. story id ${original.storyId} " +
                        "with author ${original.author.name} ${original.authorNickname}, follow state = ${original.author.isFollowed}")
            }
            if (supportedCache.keys.contains(original.storyId)) {
                val previous = story.currentUserSupported
                story.isCurrentUserSupported = supportedCache[original.storyId] ?: false
                // The count moves only when the state changes, for example 10 becomes 11 when an
                // unsupported story is cached as supported, and 9 when the change goes the other
                // way.
                if (previous != story.currentUserSupported) story.supportCount += if (previous) -1 else 1
                AppLogger.instance.debug(this, "Syncing story support state. story id ${original.storyId}")
            }
            if (favoriteCache.keys.contains(original.storyId)) {
                story.isCurrentUserCollected = favoriteCache[original.storyId] ?: false
                AppLogger.instance.debug(this, "Syncing story collect state. story id ${original.storyId}")
            }
            // Writes the synced story back into the pager so later getStories calls return it.
            replaceStory(story)
            story
        }
    }

    /**
     * Maps the pager kind to a label and an id. A category yields null when it is not in the
     * cache, discovery uses its sort type as the id, home uses 0, and other pagers yield null.
     */
    fun getSourceNameAndId(): Pair<String, Long>? = when (val src = source) {
        is StoryRepository.CategoryStoryPager ->
            StoryRepository.findCachedCategory(src.mode)?.let { (it.name ?: "") to it.id.toLong() }
        is StoryRepository.AuthorStoryPager -> "作者" to src.authorId.toLong()
        is StoryRepository.TagStoryPager -> "标签" to src.tagId.toLong()
        is StoryRepository.DiscoveryStoryPager -> "发现" to src.sortType.toLong()
        is StoryRepository.HomeStoryPager -> "首页" to 0L
        is StoryRepository.SingleStoryPager -> "文章" to src.storyId
        else -> null
    }

    /**
     * Stores the fetched story in the pager if it is already there, publishes it as a one-item
     * list, then flushes queued actions. On error it only shows the message and leaves the state
     * unchanged.
     */
    fun loadStory(storyId: Long) {
        StoryRepository.getStory(storyId).observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle({ story ->
                replaceStory(story)
                storyListState.value = listOf(story)
                if (AccountRepository.isLoggedIn()) {
                    pendingActions.forEach { action -> action.run() }
                    pendingActions.clear()
                }
            }, { error ->
                error.showError(getApplication<Application>())
            })
    }

    /**
     * Matches the first story with the same id. When the story is not in the pager, the pager is
     * left untouched and the result is false.
     */
    fun replaceStory(newStory: Story): Boolean {
        val index = source.getStories().indexOfFirst { it.storyId == newStory.storyId }
        if (index != -1) {
            source.replaceStory(index, newStory)
            return true
        }
        return false
    }

    fun markStoryWatched(story: Story) {
        // Nothing is done on success; the request only reports the read.
        StoryRepository.submitStoryRead(deviceId, story.storyId).subscribeCompletable({}).disposeWithAndroidViewModel(this)
    }

    private fun trackLikeClick(videoId: Long, authorId: Int, liked: Boolean) {
        AnalyticsManager.getOrCreate(getApplication<Application>()).dispatchEvent("click_like_button", listOf(
                "video_id" to videoId.toString(),
                "author_id" to authorId.toString(),
                "player_type" to if (alternatePlayer) "type2" else "type1",
                "button_status" to if (liked) "un-clicked" else "clicked",
                "button_location" to "video_player"
        ))
    }

    private fun trackFavouriteClick(videoId: Long, authorId: Int, collected: Boolean) {
        AnalyticsManager.getOrCreate(getApplication<Application>()).dispatchEvent("click_favourites_button", listOf(
                "video_id" to videoId.toString(),
                "author_id" to authorId.toString(),
                "player_type" to if (alternatePlayer) "type2" else "type1",
                "button_status" to if (collected) "un-clicked" else "clicked"
        ))
    }


    /**
     * Gives every story by that author its own copy of the given author, both in the pager and in
     * the published list.
     */
    private fun applyAuthorUpdate(userId: Int, author: Author) {
        storyListState.value = source.getStories().map { original ->
            if (original.authorUid == userId) {
                val newStory = original.copy(author = author.copy())
                replaceStory(newStory)
                newStory
            } else original
        }
    }

    fun setAuthorFollowed(userId: Int, followed: Boolean, refresh: Boolean = false) {
        // Only the first story by this user is checked for the current follow state.
        val index = source.getStories().indexOfFirst { it.authorUid == userId }
        if (index == -1) return
        val origin = source.getStories()[index].author.copy()
        val changed = origin.copy(isFollowed = followed)
        // Returns when the state is already as requested, so no request is sent and nothing is
        // rolled back.
        if (origin.isFollowed == followed) return
        // The new state is shown on subscribe and rolled back on error.
        FollowRepository.updateFollow(userId, followed).doOnSubscribe {
            // This hook sits before observeOn, so it runs on the thread that subscribes.
            applyAuthorUpdate(userId, changed)
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({ success ->
                    if (refresh) loadStories()
                    // A false result shows no toast and keeps the optimistic state; only an error
                    // rolls back.
                    if (success) getApplication<Application>().showToast(R.string.follow_timeline_follow_success, Toast.LENGTH_SHORT)
                }, {
                    it.showError(getApplication<Application>())
                    applyAuthorUpdate(userId, origin)
                }).disposeWithAndroidViewModel(this)
    }

    /**
     * originStory is the rollback copy that the error handler restores.
     */
    fun setStoryCollected(id: Long, collected: Boolean, refresh: Boolean = false) {
        val index = source.getStories().indexOfFirst { it.storyId == id }
        if (index == -1) return
        val originStory = source.getStories()[index].copy()
        val newStory = originStory.copy(isCurrentUserCollected = collected)
        if (originStory.currentUserCollected == collected) return
        (if (refresh) {
            // With refresh, the server copy is fetched first. If it already has the requested
            // state, the chain completes without a request and without changing the local story,
            // but the success handler still records the analytics event.
            StoryRepository.getStory(id).observeOn(AndroidSchedulers.mainThread()).flatMapCompletable { story ->
                if (story.currentUserCollected == collected) Completable.complete()
                else StoryRepository.collectStory(id, collected).doOnSubscribe {
                    replaceStory(newStory)
                    currentStoryState.value = newStory
                }
            }.observeOn(AndroidSchedulers.mainThread())
        } else {
            StoryRepository.collectStory(id, collected).doOnSubscribe {
                replaceStory(newStory)
                currentStoryState.value = newStory
            }.observeOn(AndroidSchedulers.mainThread())
        }).subscribeCompletable({
            trackFavouriteClick(id, originStory.authorUid, collected)
        }, {
            it.showError(getApplication<Application>())
            replaceStory(originStory)
            currentStoryState.value = originStory
        }).disposeWithAndroidViewModel(this)
    }

    fun setStorySupported(id: Long, supported: Boolean, refresh: Boolean = false) {
        val index = source.getStories().indexOfFirst { it.storyId == id }
        if (index == -1) return
        val originStory = source.getStories()[index].copy()
        // For example, a count of 5 becomes 6 when supporting and 4 when unsupporting, and the
        // count is restored on error.
        val newStory = originStory.copy(supportCount = originStory.supportCount + if (supported) 1 else -1, isCurrentUserSupported = supported)
        if (originStory.currentUserSupported == supported) return
        (if (refresh) {
            StoryRepository.getStory(id).observeOn(AndroidSchedulers.mainThread()).flatMapCompletable { story ->
                if (story.currentUserSupported == supported) Completable.complete()
                else StoryRepository.likeStory(id, supported).doOnSubscribe {
                    replaceStory(newStory)
                    currentStoryState.value = newStory
                }
            }.observeOn(AndroidSchedulers.mainThread())
        } else {
            StoryRepository.likeStory(id, supported).doOnSubscribe {
                replaceStory(newStory)
                currentStoryState.value = newStory
            }.observeOn(AndroidSchedulers.mainThread())
        }).subscribeCompletable({
            // newStory keeps the original authorUid, so this is the story's author.
            trackLikeClick(id, newStory.authorUid, supported)
        }, {
            it.showError(getApplication<Application>())
            replaceStory(originStory)
            currentStoryState.value = originStory
        }).disposeWithAndroidViewModel(this)
    }

    fun recordShare(id: Long) {
        val index = source.getStories().indexOfFirst { it.storyId == id }
        if (index == -1) return
        val originStory = source.getStories()[index].copy()
        val newStory = originStory.copy(shareCount = originStory.shareCount + 1)
        // The share count goes up by one as soon as the request is subscribed, and only a success
        // handler is supplied here.
        StoryRepository.recordShare(id).doOnSubscribe {
            replaceStory(newStory)
            currentStoryState.value = newStory
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribeCompletable({})
                .disposeWithAndroidViewModel(this)
    }

}
