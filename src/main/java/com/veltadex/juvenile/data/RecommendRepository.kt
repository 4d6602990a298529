/*
 * Wraps the author-category and article services in Rx Singles: recommend pages through
 * recommended authors and keeps every loaded page in a shared cache, fetchTopics maps the user's
 * own categories, and hasInteractiveDot asks the server whether to show a dot for this device. The
 * service proxies are fetched from ApiClient on every property access.
 */
package com.veltadex.juvenile.data

import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.model.DeviceRequest
import com.veltadex.juvenile.service.ArticleService
import com.veltadex.juvenile.service.AuthorCategoryService
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.ui.model.FollowRecommendAuthor
import com.veltadex.juvenile.ui.model.FollowRecommendCard
import io.reactivex.Single

object RecommendRepository {

    private val recommendApi: AuthorCategoryService
        get() = ApiClient.getInstance()
            .getService(AuthorCategoryService::class.java)

    private val articleApi: ArticleService
        get() = ApiClient.getInstance()
            .getService(ArticleService::class.java)

    /**
     * Holds every card loaded since the last restart, and is changed inside the map step of each
     * response.
     */
    private val recommendCache: MutableList<FollowRecommendCard> = mutableListOf()

    // A null cursor weight starts over, so the cache is cleared before the new cards are appended.
    fun recommend(cursorWeight: Int? = null): Single<List<FollowRecommendCard>> =
        recommendApi.listAuthorCategories(
            10,
            cursorWeight
        ).map { data ->
            val cards = data.map(FollowRecommendCard::fromItem)
            if (cursorWeight == null) recommendCache.clear()
            recommendCache.addAll(cards)
            // Returns a copy, so later pages leave lists already handed out unchanged; after two
            // pages of ten, the caller gets twenty cards.
            recommendCache.toList()
        }

    fun fetchTopics(): Single<List<FollowRecommendAuthor>> =
        recommendApi.listMyAuthorCategories(null).map { data ->
            data.map(FollowRecommendAuthor::fromItem)
        }

    fun hasInteractiveDot(): Single<Boolean> {
        val deviceId = AnalyticsManager.getInstance()?.deviceId
        if (deviceId != null) {
            return articleApi.postOpenStatus(null, DeviceRequest().run {
                setDeviceId(deviceId)
                this
            }).map { it.showInteractiveDot }
        }
        // Without a device id, no request is made and the dot is hidden.
        return Single.just(false)
    }

}
