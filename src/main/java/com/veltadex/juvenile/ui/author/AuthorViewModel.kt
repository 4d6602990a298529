/*
 * Holds the list of followed authors for one screen and publishes it through authorsResult. It
 * loads a first page, then appends later pages, using the last item's followAt as the cursor. It
 * also toggles follow state, updating followResult first and reverting it if the request fails.
 * The private authors list is the source for every list it publishes, and each publish sends a new
 * list mapped to Author. loadMoreAuthors does nothing until loadAuthors has filled that list, and
 * followPending lets only one follow request run at a time.
 */
package com.veltadex.juvenile.ui.author

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.AuthorRepository
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.model.FollowAuthorItem
import io.reactivex.android.schedulers.AndroidSchedulers

class AuthorViewModel(application: Application) : RxAndroidViewModel(application) {
    val authorsResult = MutableLiveData<ApiResponse<List<Author>>>()
    val followResult = MutableLiveData<Author>()

    /**
     * Keeps pages in the order received, and its last entry supplies the followAt cursor for the
     * next page.
     */
    private val authors = mutableListOf<FollowAuthorItem>()
    /**
     * Set false when a page comes back empty and set true again only by loadAuthors.
     */
    private var hasMore = true
    /**
     * Set in doOnSubscribe and cleared in both callbacks, so page loads cannot overlap.
     */
    private var loadingMore = false
    private var followPending = false

    fun loadAuthors() {
        AuthorRepository.getFollowingUsers()
                .doOnSubscribe { authorsResult.value = ApiResponse.loading() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({
                    // A fresh first load replaces all earlier pages and turns paging back on.
                    hasMore = true
                    authors.clear()
                    authors.addAll(it)
                    authorsResult.value = ApiResponse.success(authors.toList().map { it.author })
                }, {
                    authorsResult.value = ApiResponse.error(it)
                })
                .disposeWithAndroidViewModel(this)
    }

    fun loadMoreAuthors() {
        // With an empty list there is no cursor to page from, so the call returns.
        if (authors.isEmpty() || !hasMore || loadingMore) {
            return
        }
        val last = authors.last()
        AuthorRepository.getFollowingUsers(last.followAt)
                .doOnSubscribe {
                    authorsResult.value = ApiResponse.loading()
                    loadingMore = true
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({
                    // An empty page marks the end, and every later call stops at the guard above.
                    if (it.isEmpty()) {
                        hasMore = false
                    }
                    authors.addAll(it)
                    authorsResult.value = ApiResponse.success(authors.toList().map { it.author })
                    loadingMore = false
                }, {
                    authorsResult.value = ApiResponse.error(it)
                    loadingMore = false
                })
                .disposeWithAndroidViewModel(this)
    }

    /**
     * The snapshot maps author id to a followed flag. Authors found in it take that flag, others
     * keep their own, and only followed authors are published. The private authors list is left
     * unchanged.
     */
    fun refreshFollowState() {
        // Apply cached follow states and keep only authors still followed
        val followingUsers = AuthorRepository.getFollowingCache().snapshot()
        val result = authors.toList().map {
            // For example, with snapshot {5: false}, author 5 becomes unfollowed and is dropped,
            // while author 7, which is not in the snapshot, keeps its current flag.
            if (followingUsers.keys.contains(it.author.id)) {
                it.author.copy(isFollowed = followingUsers[it.author.id] ?: false)
            } else {
                it.author.copy()
            }
        }.filter { it.isFollowed }
        authorsResult.value = ApiResponse.success(result)
    }

    fun toggleFollow(authorId: Int, follow: Boolean) {
        if (followPending) {
            return
        }
        // The call returns with no effect when a toggle is pending, the id is not in the list, or
        // the state already matches.
        val idx = authors.indexOfFirst { it.author.id == authorId }
        if (idx == -1) {
            return
        }
        // The old item is kept so followResult can be restored if the request fails.
        val old = authors[idx].copy()
        val new = old.copy(author = old.author.copy(isFollowed = follow))
        if (old.author.isFollowed == follow) {
            return
        }
        followPending = true
        trackFollowClick(authorId, follow)
        // followResult gets the new state as soon as the request is subscribed, so the UI changes
        // before the server answers.
        AuthorRepository.updateFollow(authorId, follow)
                .doOnSubscribe { followResult.value = new.author }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({
                    // The entry is replaced at the index found before the request, and the list
                    // itself changes only on success.
                    authors[idx] = new
                    followPending = false
                }, {
                    showError(it, getApplication())
                    followResult.value = old.author
                    followPending = false
                }).disposeWithAndroidViewModel(this)
    }

    /**
     * Sends a follow or unfollow click event, and its parameters always name this page as the
     * button location.
     */
    private fun trackFollowClick(authorId: Int, follow: Boolean) {
        val action = if (follow) {
            "click_follow_button"
        } else {
            "click_unfollow_button"
        }
        val params = listOf(
                "author_id" to authorId.toString(),
                "player_type" to "none",
                "button_location" to "follow_page"
        )
        AnalyticsManager.getOrCreate(getApplication()).dispatchEvent(action, params)
    }
}
