/*
 * Supplies story data to the UI through one-shot calls (fetch, like, collect, share, report reads,
 * submit scores) and a family of paging sources that keep the stories loaded so far. The API
 * objects come from ApiClient on each use. Like and collect results go into LRU caches only after
 * the server call completes. Every pager extends StoryPager, which turns each fetched DTO page
 * into Story objects, adds them to its list and marks the last page when a page is empty.
 * Subclasses only choose the request: by page number, or by an anchor taken from the last loaded
 * item.
 */
package com.veltadex.juvenile.data

import androidx.collection.LruCache
import com.google.gson.Gson
import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.model.ArticleItem
import com.veltadex.juvenile.model.ArticleOption
import com.veltadex.juvenile.model.CollectedArticle
import com.veltadex.juvenile.model.WatchedArticlesSyncRequest
import com.veltadex.juvenile.client.model.ActionResult as OptionChoiceResult
import com.veltadex.juvenile.model.Score
import com.veltadex.juvenile.model.Article as SupportedArticle
import com.veltadex.juvenile.model.VoteRequest
import com.veltadex.juvenile.model.WatchRecord
import com.veltadex.juvenile.model.WatchRecordList
import com.veltadex.juvenile.service.ArticleService as ArticleApi
import com.veltadex.juvenile.service.ArticleOptionService
import com.veltadex.juvenile.service.ArticleActionService as AttitudeApi
import com.veltadex.juvenile.service.DiscoveryService as DiscoveryApi
import com.veltadex.juvenile.service.InteractiveService as InteractiveApi
import com.veltadex.juvenile.service.UserService as MeApi
import com.veltadex.juvenile.service.ShareService as ShareApi
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.ui.model.Category
import com.veltadex.juvenile.ui.model.CollectStoryItem
import com.veltadex.juvenile.ui.model.LikeStoryItem
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.ui.model.StoryPlayAction
import com.veltadex.juvenile.ui.widget.quiz.Quiz
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import org.threeten.bp.Instant

object StoryRepository {

    private val cachedCategories = mutableListOf<Category>()

    private val categoryPagers = mutableMapOf<Int, CategoryStoryPager>()

    /**
     * Holds at most 5 author pagers; on a miss the cache's create override builds one with page
     * size 21 and stores it.
     */
    private val authorPagers = AuthorPagerCache(5)

    /**
     * Holds at most 5 tag pagers, so opening a sixth distinct tag evicts the least recently used
     * one and its loaded pages.
     */
    private val tagPagers = LruCache<Int, TagStoryPager>(5)

    /**
     * Each access asks ApiClient for the api again instead of keeping a field.
     */
    private val storyApi: ArticleApi
        get() = ApiClient.getInstance().getApi(ArticleApi::class.java)

    private val attitudeApi: AttitudeApi
        get() = ApiClient.getInstance().getApi(AttitudeApi::class.java)

    private val userApi: MeApi
        get() = ApiClient.getInstance().getApi(MeApi::class.java)

    private val discoveryApi: DiscoveryApi
        get() = ApiClient.getInstance().getApi(DiscoveryApi::class.java)

    private val shareApi: ShareApi
        get() = ApiClient.getInstance().getApi(ShareApi::class.java)

    private val interactiveApi: InteractiveApi
        get() = ApiClient.getInstance().getApi(InteractiveApi::class.java)

    val viewCache = LruCache<String, StoryPlayAction>(50)

    /**
     * Holds the last like state sent per story id, for at most 50 ids; written only by
     * CacheSupportAction after likeStory succeeds.
     */
    val supportCache = LruCache<Long, Boolean>(50)

    /**
     * Holds the last collect state sent per story id, for at most 50 ids; written only by
     * CacheFavouriteAction after collectStory succeeds.
     */
    val favouriteCache = LruCache<Long, Boolean>(50)

    private fun createHomePager(pageSize: Int = 20): HomeStoryPager = HomeStoryPager(pageSize)

    val homePager: HomeStoryPager = createHomePager(20)

    private fun createRecommendPager(pageSize: Int = 30): RecommendStoryPager = RecommendStoryPager(pageSize)

    val recommendPager: RecommendStoryPager = createRecommendPager()

    private fun createAuthorPager(authorId: Int, pageSize: Int): AuthorStoryPager = AuthorStoryPager(authorId, pageSize)

    /**
     * The lookup goes through AuthorPagerCache.get, whose create override builds and stores a
     * missing pager with page size 21.
     */
    fun getAuthorPager(authorId: Int, pageSize: Int = 21): AuthorStoryPager =
        authorPagers[authorId] ?: createAuthorPager(authorId, pageSize)

    /**
     * On a miss a new pager is built and put into the cache before it is returned, so the next
     * call with the same tagId reuses it.
     */
    fun getTagPager(tagId: Int, pageSize: Int = 21): TagStoryPager =
        tagPagers[tagId] ?: TagStoryPager(tagId, pageSize).apply { tagPagers.put(tagId, this) }


    fun getStory(storyId: Long): Single<Story> {
        return storyApi.getArticle(null, storyId)
            .map(StoryMapper)
    }

    fun findCachedCategory(id: Int): Category? = cachedCategories.find { it.id == id }


    /**
     * Sends "up" to like and "down" to unlike and drops the response body. The cache is updated
     * only on completion, so a failed request leaves supportCache as it was.
     */
    fun likeStory(storyId: Long, add: Boolean): Completable =
        attitudeApi.postSupport(null, storyId, if (add) "up" else "down")
            .ignoreElement()
            .doOnComplete(CacheSupportAction(storyId, add))


    /**
     * Same flow as likeStory, but on completion it also updates favouriteCache and the user's
     * collect count.
     */
    fun collectStory(storyId: Long, add: Boolean): Completable =
        attitudeApi.postCollect(null, storyId, if (add) "up" else "down")
            .ignoreElement()
            .doOnComplete(CacheFavouriteAction(storyId, add))


    fun recordShare(storyId: Long): Completable =
        shareApi.postShareArticle(null, storyId).ignoreElement()


    /**
     * Reports one read record stamped with the current time in epoch milliseconds.
     */
    fun submitStoryRead(deviceId: String, storyId: Long): Completable {
        return storyApi.postDeviceWatchedArticles(null, deviceId, WatchRecordList().apply {
            setWatchedArticles(listOf(WatchRecord().apply {
                setArticleId(storyId)
                setWatchedAt(Instant.now().toEpochMilli())
            }))
        }).ignoreElement()
    }


    fun submitDeviceInfo(deviceId: String): Completable {
        return storyApi.postWatchedArticlesSync(null, WatchedArticlesSyncRequest().apply {
            setDeviceId(deviceId)
        }).ignoreElement()
    }


    /**
     * Emits the score carried in the server's reply to the chosen option.
     */
    fun getInteractiveScore(optionId: Int): Single<Int> =
            interactiveApi.postChooseOption(null, optionId)
                    .map(ScoreMapper)


    /**
     * Requests 21 items per call; a null anchor starts from the beginning.
     */
    fun getCollectedStories(nextAnchor: String? = null): Single<List<CollectStoryItem>> =
        userApi.listMyCollects(null, 21, nextAnchor)
            .map(CollectedStoryMapper)


    fun getLikedStories(nextAnchor: String? = null): Single<List<LikeStoryItem>> =
        userApi.listMySupports(null, 21, nextAnchor)
            .map(LikedStoryMapper)


    /**
     * Whatever the server returns is discarded, so a successful call always emits 0.
     */
    fun submitScore(optionId: Int, deviceId: String): Single<Int> =
        ApiClient.getInstance().getApi(ArticleOptionService::class.java)
                .postChooseArticleOption(null, VoteRequest().apply {
                    setDeviceId(deviceId)
                    setOptionId(optionId)
                })
                .map(ZeroScoreMapper)


    private class CacheSupportAction(private val storyId: Long, private val support: Boolean) : Action {
        override fun run() {
            supportCache.put(storyId, support)
        }
    }

    /**
     * Runs only after a collect request completes. Adding raises the user's collectCount by 1 and
     * removing lowers it by 1.
     */
    private class CacheFavouriteAction(private val storyId: Long, private val support: Boolean) : Action {
        override fun run() {
            favouriteCache.put(storyId, support)

            // The change is made on the result of copy() and passed to setUser; if no user is
            // loaded, nothing happens.
            UserRepository
                    .userLiveData
                    .value
                    ?.copy()
                    ?.apply { collectCount += if (support) 1 else -1 }
                    ?.let { UserRepository.setUser(it) }
        }
    }



    /**
     * Keeps every story loaded so far in one list and emits that whole list from refreshFirstPage,
     * nextPage and currentPage. lastPage starts at Int.MAX_VALUE, so paging has no end until a
     * page comes back empty.
     */
    abstract class StoryPager(protected val pageSize: Int = 20) : RxDataSource<List<Story>>() {

        private val stories = mutableListOf<Story>()

        private var cacheEnabled = true

        init {
            setLastPage(Int.MAX_VALUE)
        }

        /**
         * The base source's page loads are routed through getPage, which converts each page and
         * detects the end.
         */
        override fun loadItems(page: Int): Single<List<Story>> = getPage(page)

        /**
         * Redirects next to nextPage so that subclasses overriding nextPage also change what next
         * does.
         */
        override fun next(): Single<List<Story>> = nextPage()

        override fun loadCurrent(): Single<List<Story>> = currentPage()

        /**
         * Returns the live list, so subclasses can change the cached stories in place; getStories
         * returns a snapshot copy instead.
         */
        protected fun getItems(): MutableList<Story> = stories

        fun getStories(): List<Story> = stories.toList()

        /**
         * Out-of-range indexes are ignored. The write happens only if some cached story has the
         * same storyId, and the new story is written at index, not at the position of that match.
         */
        fun replaceStory(index: Int, story: Story) {
            if (stories.size > index && index >= 0) {
                stories.indexOfFirst { it.storyId == story.storyId }.let { i ->
                    if (i != -1) {
                        stories[index] = story
                    }
                }
            }
        }

        open fun resetPaging() {
            setLastPage(Int.MAX_VALUE)
        }

        /**
         * The page is set back to 1 and lastPage is restored before jumpTo, since an earlier empty
         * page may have lowered lastPage. On success the result replaces the cache instead of
         * being appended.
         */
        fun refreshFirstPage(): Single<List<Story>> {
            setCurrentPage(1)
            resetPaging()
            return jumpTo(1)
                .doOnSuccess { addToCache(it, true) }
                .map(::mapResult)
        }


        /**
         * Appends the new page to the cache, then emits the whole cache. With 20 stories cached, a
         * 20-item page makes it emit 40.
         */
        open fun nextPage(): Single<List<Story>> =
            super.next()
                .doOnSuccess { addToCache(it) }
                .map(::mapResult)


        /**
         * Reloads the current page and refreshes matching stories in place, without adding new
         * ones.
         */
        open fun currentPage(): Single<List<Story>> =
            super.loadCurrent()
                .doOnSuccess { mergeStories(it) }
                .map(::mapResult)


        abstract fun fetchPage(page: Int): Single<List<ArticleItem>>

        open fun getPage(page: Int): Single<List<Story>> =
            fetchPage(page)
                .map { list ->
                    if (list.isEmpty()) {
                        // An empty page marks this page as the last one; for example, an empty
                        // page 4 sets lastPage to 4.
                        setLastPage(page)
                    }
                    list.map { Story.fromDto(it) }
                }

        private fun addToCache(list: List<Story>, replace: Boolean = false) {
            if (replace) stories.clear()
            stories.addAll(list)
        }

        private fun mergeStories(list: List<Story>) {
            // Keeps the cache's order and size. Each cached story is swapped for the fetched story
            // with the same storyId, and fetched stories not already cached are dropped.
            val merged = stories
                    .map { local -> list.find { it.storyId == local.storyId } ?: local }

            stories.clear()
            stories.addAll(merged)
        }

        /**
         * cacheEnabled is never set to false here, so callers receive a copy of the full cache
         * rather than just the new page.
         */
        private fun mapResult(list: List<Story>): List<Story> =
            if (cacheEnabled) stories.toList() else list
    }

    class HomeStoryPager(pageSize: Int = 20) : StoryPager(pageSize) {

        override fun fetchPage(page: Int): Single<List<ArticleItem>> {
            // The device id is sent as null when AnalyticsManager has no instance.
            return storyApi.listHomeArticles(null, this.pageSize, page, AnalyticsManager.getInstance()?.deviceId)
        }
    }

    class RecommendStoryPager(pageSize: Int = 30) : StoryPager(pageSize) {

        override fun fetchPage(page: Int): Single<List<ArticleItem>> {
            // Page 1 has no anchor. Later pages continue from the publishedAt of the last cached
            // story, and the page number itself is not sent.
            val anchor = if (page != 1) {
                getStories().lastOrNull()
            } else {
                null
            }
            return userApi.listMyFollows(null, this.pageSize, anchor?.publishedAt)
        }
    }

    class StaticStoryPager(private val storyList: List<Story>, pageSize: Int = 20) : StoryPager(pageSize) {

        /**
         * This source has a single page, so paging ends after page 1, from the start as after a
         * refresh.
         */
        init {
            resetPaging()
        }

        /**
         * Caps paging at one page, both at construction and after every refresh.
         */
        override fun resetPaging() {
            setLastPage(1)
        }

        /**
         * Serves a copy of the given list for any page number. Because getPage is overridden,
         * fetchPage is never called and no empty page can set lastPage.
         */
        override fun getPage(page: Int): Single<List<Story>> = Single.just(storyList.toList())

        override fun fetchPage(page: Int): Single<List<ArticleItem>> = Single.just(emptyList())
    }

    class AuthorStoryPager(val authorId: Int, pageSize: Int) : StoryPager(pageSize) {

        override fun fetchPage(page: Int): Single<List<ArticleItem>> =
            storyApi.listAuthorArticles(null, authorId, this.pageSize, page)

        fun updateFollowState(isFollow: Boolean) {
            // Changes the author object of each cached story in place, without a request, so the
            // list shows the new follow state at once.
            getItems().forEach { it.author.isFollowed = isFollow }
        }
    }

    class TagStoryPager(val tagId: Int, pageSize: Int) : StoryPager(pageSize) {

        override fun fetchPage(page: Int): Single<List<ArticleItem>> =
            storyApi.listTagArticles(null, tagId, this.pageSize, page)
    }

    class DiscoveryStoryPager(val sortType: Int, pageSize: Int = 20) : StoryPager(pageSize) {

        override fun fetchPage(page: Int): Single<List<ArticleItem>> {
            // The first page has no anchor. Later pages continue after the last cached story, and
            // the page number is not sent.
            val anchor = if (page != 1) getStories().lastOrNull() else null

            return discoveryApi.listDiscoveryPlayList(sortType, pageSize, anchor?.publishedAt)
        }
    }

    /**
     * In mode 1 pages are loaded after the last story's publish time instead of by page number.
     */
    class CategoryStoryPager : StoryPager() {

        var mode: Int = 0
            private set

        /**
         * In mode 1 the page number is sent as null and the anchor is the last story's
         * publishedAt, or null on page 1. In every other mode the page number is sent with a null
         * anchor; for example, mode 0 on page 3 sends 3 and null. The mode itself is passed as the
         * second argument.
         */
        override fun fetchPage(page: Int): Single<List<ArticleItem>> {

            val current = if (mode == 1) {
                null
            } else page

            val anchor = if (mode == 1) {
                if (page != 1) {
                    getStories().lastOrNull()?.publishedAt
                } else {
                    null
                }
            } else null

            return storyApi.listCategoryArticles(null, mode, this.pageSize, current, anchor)
        }
    }

    class CollectedStoryPager(currentList: List<CollectStoryItem> = emptyList(),
                              pageSize: Int = 20) : StoryPager(pageSize) {

        private val collectItems = mutableListOf<CollectStoryItem>()

        /**
         * Seeds both the collect items and the base story list from currentList in the same order,
         * so the next anchor comes from the last seeded item.
         */
        init {
            collectItems.addAll(currentList)
            getItems().addAll(collectItems.map { it.story })
        }

        override fun fetchPage(page: Int): Single<List<ArticleItem>> {
            // Paging follows the collectAt of the last item, and page 1 starts over with no
            // anchor. 20 items are always requested.
            val anchor = if (page != 1) collectItems.lastOrNull()?.collectAt else null

            return userApi
                .listMyCollects(null, 20, anchor)
                .map {
                    val items = it.map { CollectStoryItem.fromItem(it) }
                    // Items are appended here, inside the mapping, before the base pager adds the
                    // stories on success. Page 1 replaces them, as the base pager does its stories.
                    if (page == 1) collectItems.clear()
                    collectItems.addAll(items)

                    // Each item is converted to ArticleItem through a JSON round trip that matches
                    // field names. Fields that ArticleItem lacks are dropped.
                    val gson = Gson()
                    it.map { gson.fromJson(gson.toJson(it), ArticleItem::class.java) }
                }
        }
    }

    class LikedStoryPager(currentList: List<LikeStoryItem> = emptyList(),
                          pageSize: Int = 20) : StoryPager(pageSize) {

        private val likeItems = mutableListOf<LikeStoryItem>()

        init {
            likeItems.addAll(currentList)
            getItems().addAll(likeItems.map { it.story })
        }

        override fun fetchPage(page: Int): Single<List<ArticleItem>> {
            // Paging follows the likeAt of the last item, and page 1 starts over with no anchor.
            // 20 items are always requested.
            val anchor = if (page != 1) likeItems.lastOrNull()?.likeAt else null

            return userApi
                .listMySupports(null, 20, anchor)
                .map {
                    // Page 1 clears likeItems before the new items are added, so the likeAt anchor
                    // always comes from the latest list; a failed request leaves likeItems
                    // unchanged.
                    val items = it.map { LikeStoryItem.fromItem(it) }
                    if (page == 1) likeItems.clear()
                    likeItems.addAll(items)

                    // Converts each item to ArticleItem through a JSON round trip, as
                    // CollectedStoryPager does.
                    val gson = Gson()
                    it.map { gson.fromJson(gson.toJson(it), ArticleItem::class.java) }
                }
        }
    }

    /**
     * Loads exactly one story. With page size 1 and lastPage fixed at 1, one request ends paging.
     */
    class SingleStoryPager(val storyId: Long) : StoryPager(1) {

        init {
            resetPaging()
        }

        override fun resetPaging() {
            setLastPage(1)
        }

        /**
         * Wraps the single fetched article in a one-item list so that it fits the page interface.
         */
        override fun fetchPage(page: Int): Single<List<ArticleItem>> {
            return storyApi
                .getArticle(null, storyId)
                .map(ArticleListWrapper)
        }

        private object ArticleListWrapper : Function<ArticleItem, List<ArticleItem>> {
            override fun apply(it: ArticleItem): List<ArticleItem> {
                return listOf(it)
            }
        }
    }

    class QuizStoryPager(pageSize: Int = 20) : StoryPager(pageSize) {

        init {
            resetPaging()
        }

        /**
         * Limits this source to one page, both at construction and on refresh.
         */
        override fun resetPaging() {
            setLastPage(1)
        }


        override fun loadCurrent(): Single<List<Story>> = currentPage()

        /**
         * Each reload refetches page 1, so the cache is replaced rather than merged. The emitted
         * list holds converted copies, while the cache keeps the unconverted stories.
         */
        override fun currentPage(): Single<List<Story>> =
                refreshFirstPage().map(QuizAnswerMapper)

        // Loads one fixed article that is turned into a sample quiz.
        override fun fetchPage(page: Int): Single<List<ArticleItem>> {
            return storyApi
                    .getArticle(null, 157025334582272)
                    .map(ArticleListWrapper)
        }

        private object ArticleListWrapper: Function<ArticleItem, List<ArticleItem>> {
            override fun apply(it: ArticleItem): List<ArticleItem> {
                return listOf(it)
            }
        }

        private object QuizAnswerMapper: Function<List<Story>, List<Story>> {
            override fun apply(it: List<Story>): List<Story> {
                // Turns each story into an interactive story with four options, all using the
                // story's first video URL, scored 8, 3, 3 and 3. A story with an empty videoList
                // makes first() throw, so the Single fails.
                return it.map { story ->
                    story.copy(type = Story.StoryType.INTERACTIVE,
                            quiz = Quiz.Factory
                                    .create("1,2,3,4",
                                            arrayOf(
                                                    ArticleOption().apply {
                                                        id = 1
                                                        title = "answer 1"
                                                        url = story.videoList.first().url
                                                        score = 8
                                                    },
                                                    ArticleOption().apply {
                                                        id = 2
                                                        title = "answer 2"
                                                        url = story.videoList.first().url
                                                        score = 3
                                                    },
                                                    ArticleOption().apply {
                                                        id = 3
                                                        title = "answer 3"
                                                        url = story.videoList.first().url
                                                        score = 3
                                                    },
                                                    ArticleOption().apply {
                                                        id = 4
                                                        title = "answer 4"
                                                        url = story.videoList.first().url
                                                        score = 3
                                                    }).toList(),
                                            false))

                }
            }
        }
    }

    class InteractiveStoryPager(pageSize: Int = 20) : StoryPager(pageSize) {
        var firstWatchedId: Long? = null
            private set

        /**
         * Each page request also sets firstWatchedId from the response, so its value reflects the
         * most recent page loaded.
         */
        override fun fetchPage(page: Int): Single<List<ArticleItem>> {
            return interactiveApi
                    .listInteractiveArticles(null,
                            pageSize,
                            page,
                            AnalyticsManager.getInstance()?.deviceId)
                    .map { resp ->
                        // The server reports the first watched article in a response header.
                        val headerValue = resp.headers().get("x-first-watched-id")
                        // An absent or non-numeric header sets firstWatchedId to null.
                        firstWatchedId = headerValue?.toLongOrNull()
                        resp.body()
                    }
        }
    }

    private object StoryMapper : Function<ArticleItem, Story> {
        override fun apply(it: ArticleItem): Story = Story.fromDto(it)
    }

    private object ScoreMapper : Function<Score, Int> {
        override fun apply(it: Score): Int = it.score
    }

    /**
     * Used by submitScore to ignore the server's action result and emit 0.
     */
    private object ZeroScoreMapper : Function<OptionChoiceResult, Int> {
        override fun apply(it: OptionChoiceResult): Int = 0
    }

    class AuthorPagerCache(capacity: Int) : LruCache<Int, AuthorStoryPager>(capacity) {

        /**
         * LruCache.get calls this on a miss and stores the result, so author pagers from this
         * cache always have page size 21.
         */
        override fun create(key: Int): AuthorStoryPager = createAuthorPager(key, 21)
    }

    /**
     * Converts each collected article to a UI item while keeping the server's order.
     */
    private object CollectedStoryMapper : Function<List<CollectedArticle>, List<CollectStoryItem>> {
        override fun apply(it: List<CollectedArticle>): List<CollectStoryItem> =
                it.map { CollectStoryItem.fromItem(it) }
    }

    /**
     * Converts each supported article to a UI item while keeping the server's order.
     */
    private object LikedStoryMapper : Function<List<SupportedArticle>, List<LikeStoryItem>> {
        override fun apply(it: List<SupportedArticle>): List<LikeStoryItem> =
                it.map { LikeStoryItem.fromItem(it) }
    }
}
