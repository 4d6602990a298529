/*
 * Holds the discovery screen's data as LiveData: the header info, the paged category list, and
 * single-category follow updates. Every request follows the same pattern: emit loading on
 * subscribe, deliver on the main thread, post success or error, and tie the subscription to this
 * view model's lifetime. categoryPager is shared state. reload and loadNext fill it, while
 * updateFollow reads and patches entries by index and can trigger a reload afterwards.
 */
package com.veltadex.juvenile.ui.discovery

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.AuthorRepository
import com.veltadex.juvenile.data.DiscoveryRepository
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.model.DiscoveryCategory
import com.veltadex.juvenile.ui.model.DiscoveryHeader
import io.reactivex.android.schedulers.AndroidSchedulers

class DiscoveryViewModel(application: Application) : RxAndroidViewModel(application) {

    /**
     * Source of category pages. It also keeps the accumulated categories that updateFollow
     * searches.
     */
    private val categoryPager = DiscoveryRepository.getCategoryPager()

    val categories = MutableLiveData<ApiResponse<List<DiscoveryCategory>>>()
    /**
     * Emits a single changed category, so the UI can update one author row without a full list
     * result.
     */
    val authorUpdate = MutableLiveData<DiscoveryCategory>()

    val discoveryHeader = MutableLiveData<ApiResponse<DiscoveryHeader>>()

    fun loadDiscoveryInfo() {
        DiscoveryRepository
            .getDiscoveryInfo()
            .doOnSubscribe { discoveryHeader.value = ApiResponse.factory.loading() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle(
                { info ->
                    discoveryHeader.value = ApiResponse.factory.success(info)
                },
                { error ->
                    discoveryHeader.value = ApiResponse.factory.error(error)
                }
            )
            .disposeWithAndroidViewModel(this)
    }

    fun reload() {
        categoryPager
            .reload()
            .doOnSubscribe { categories.value = ApiResponse.factory.loading() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle(
                { items ->
                    categories.value =
                            ApiResponse.factory.success(items, ApiResponse.ResponseOperation.Set)
                },
                { error -> categories.value = ApiResponse.factory.error(error) }
            )
            .disposeWithAndroidViewModel(this)
    }

    /**
     * Returns quietly when no further page exists, so no loading state is emitted. Success uses
     * the factory's default operation, unlike reload, which marks its result as Set.
     */
    fun loadNext() {
        if (!categoryPager.hasNextPage()) return
        categoryPager
            .next()
            .doOnSubscribe { categories.value = ApiResponse.factory.loading() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle(
                { items -> categories.value = ApiResponse.factory.success(items) },
                { error -> categories.value = ApiResponse.factory.error(error) }
            )
            .disposeWithAndroidViewModel(this)
    }

    fun updateFollow(authorId: Int, follow: Boolean, refresh: Boolean = false) {
        // Matches the first Author category whose string targetId equals the id. Example: authorId
        // 42 matches targetId "42". With no match nothing happens, not even analytics.
        val index = categoryPager.getCategories().indexOfFirst { it.type == DiscoveryCategory.CategoryType.Author && it.targetId == authorId.toString() }
        if (index != -1) {
            // The original is kept so the optimistic change can be rolled back on failure.
            val original = categoryPager.getCategories()[index].copy()
            val updated = original.copy(followed = follow)
            // Logged before the request, so the click is tracked whatever the outcome.
            trackFollowClick(authorId, follow)
            AuthorRepository
                .updateFollow(authorId, follow)
                .doOnSubscribe {
                    // Show the new follow state right away; reverted on failure
                    authorUpdate.value = updated
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle(
                    {
                        // The pager is updated only after server success; until then only
                        // authorUpdate shows the new state.
                        categoryPager.replaceCategory(index, updated)
                        if (refresh) {
                            reload()
                        }
                        // The success toast appears only when the repository returns true.
                        if (it) {
                            getApplication<Application>().showToast(
                                R.string.follow_timeline_follow_success, Toast.LENGTH_SHORT
                            )
                        }
                    },
                    {
                        // Reverts both the emitted row and the pager entry to the pre-click copy.
                        showError(it, getApplication())
                        authorUpdate.value = original
                        categoryPager.replaceCategory(index, original)
                    }

                )
                .disposeWithAndroidViewModel(this)
        }
    }

    /**
     * The event name depends on the follow direction. player_type and button_location are fixed
     * for this screen.
     */
    private fun trackFollowClick(authorId: Int, follow: Boolean) {
        val action =
            if (follow) "click_follow_button" else "click_unfollow_button"
        getApplication<Application>()
            .also {
                AnalyticsManager
                    .getOrCreate(it)
                    .dispatchEvent(action, listOf(
                        "author_id" to authorId.toString(),
                        "player_type" to "none",
                        "button_location" to "discover_page"
                    ))
            }
    }

}
