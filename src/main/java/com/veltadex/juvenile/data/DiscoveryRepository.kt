/*
 * Wraps the discovery endpoints into Rx Singles that turn response DTOs into UI models: the header
 * info, the author and article leaderboards, and a paged category feed. Each request looks up the
 * service from ApiClient again. The one CategoryPager lives as long as this object and keeps every
 * page it receives in memory. reload clears that list and starts again from page 1, and next
 * appends to it. Both emit a copy of everything stored so far, not just the page that was loaded.
 */
package com.veltadex.juvenile.data

import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.service.DiscoveryService as DiscoveryApi
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.model.DiscoveryCategory
import com.veltadex.juvenile.ui.model.DiscoveryHeader
import com.veltadex.juvenile.ui.model.RankListItem
import com.veltadex.juvenile.ui.model.Story
import io.reactivex.Single

object DiscoveryRepository {

    /**
     * Nothing is cached here, so each request uses whatever service ApiClient.getInstance() hands
     * back at that moment.
     */
    private fun discoveryApi(): DiscoveryApi {
        return ApiClient.getInstance().getService(DiscoveryApi::class.java)
    }

    /**
     * Every caller of getCategoryPager shares this instance, so its stored categories and paging
     * position are the same everywhere in the process.
     */
    private val categoryPager = CategoryPager()

    fun getCategoryPager() = categoryPager

    fun getDiscoveryInfo(): Single<DiscoveryHeader> {
        return discoveryApi().getDiscoveryInfo()
                .map {
                    DiscoveryHeader.fromInfo(it)
                }
    }

    fun getAuthors(): Single<List<RankListItem<Author>>> {
        // A string argument picks the leaderboard type, and getArticles uses the same endpoint
        // with a different value.
        return discoveryApi().listDiscoveryLeaderBoards("author")
                .map {
                    it.map { item ->
                        RankListItem.fromAuthorItem(item)
                    }
                }
    }

    fun getArticles(): Single<List<RankListItem<Story>>> {
        return discoveryApi().listDiscoveryLeaderBoards("article")
                .map {
                    it.map { item ->
                        RankListItem.fromArticleItem(item)
                    }
                }
    }

    /**
     * Keeps a running list of every category page received, in arrival order, which callers read
     * through getCategories or through the lists that reload and next emit.
     */
    class CategoryPager : RxDataSource<List<DiscoveryCategory>>() {
        private val categories = mutableListOf<DiscoveryCategory>()
        /**
         * Nothing in this class reassigns it, so mapResult always returns the whole accumulated
         * list rather than the page just loaded.
         */
        private var returnCopy = true

        init {
            // Starts with no practical limit, which loadItems lowers to the first page that comes
            // back empty.
            setLastPage(Int.MAX_VALUE)
        }

        /**
         * Returns a snapshot, so callers cannot change the internal list, and later pages do not
         * alter a list already handed out.
         */
        fun getCategories(): List<DiscoveryCategory> = categories.toList()

        /**
         * 替换指定位置的 item（只有 index 有效、且列表中存在相同 id 的 item 时，才会替换）。
         */
        fun replaceCategory(index: Int, category: DiscoveryCategory) {
            val size = categories.size
            if (index in 0 until size) {
                val i = categories.indexOfFirst { it.id == category.id }
                if (i != -1) {
                    categories[index] = category
                }
            }
        }

        private fun resetPaging() {
            setLastPage(Int.MAX_VALUE)
        }

        /**
         * 刷新数据
         */
        fun reload(): Single<List<DiscoveryCategory>> {
            // Puts the open limit back before jumping, so a limit set by an earlier empty page
            // does not carry over into the fresh load.
            resetPaging()
            // storeCategories runs with clear=true only on success, so old categories are dropped
            // only once page 1 arrives, and a failed reload leaves them in place.
            return jumpTo(1)
                        .doOnSuccess { storeCategories(it, true) }
                        .map(::mapResult)
        }

        override fun next(): Single<List<DiscoveryCategory>> {
            // Appends the new page; an empty page adds nothing but still yields a copy of
            // everything stored.
            return super.next()
                    .doOnSuccess { storeCategories(it) }
                    .map(::mapResult)
        }

        // 指定获取第 page 页数据
        // 注意，若 page 超过最大页，返回的仍然是 page 对应的数据！我们只会存储 [1, lastPage] 的数据
        override fun loadItems(page: Int): Single<List<DiscoveryCategory>> {
            // Asks for 20 items per page. If page 4 comes back empty, 4 becomes the last page.
            return discoveryApi().listNewDiscovery(20, page)
                    .map { result ->
                        if (result.isEmpty()) {
                            setLastPage(page)
                        }
                        result.map { DiscoveryCategory.fromDto(it) }
                    }
        }

        /**
         * clear defaults to false so that next appends; only reload passes true.
         */
        private fun storeCategories(list: List<DiscoveryCategory>, clear: Boolean = false) {
            if (clear) {
                categories.clear()
            }
            categories.addAll(list)
        }

        private fun mapResult(list: List<DiscoveryCategory>): List<DiscoveryCategory> {
            if (returnCopy) {
                return categories.toList()
            }
            return list
        }
    }
}
