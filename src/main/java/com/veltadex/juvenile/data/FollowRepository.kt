/*
 * Caches authors (up to 20) and follow states (up to 50) in memory, keyed by author id. Follow
 * operations first check followingCache and skip the network when it already holds the wanted
 * state. After a successful request they update the cached author's isFollowed, the follow-state
 * cache and, through UserRepository, the user's followCount. fetchAuthor reads from and writes to
 * the same author cache.
 */
package com.veltadex.juvenile.data

import androidx.collection.LruCache
import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.model.AuthorIdBody
import com.veltadex.juvenile.model.FollowRequest
import com.veltadex.juvenile.model.FollowedAuthorsBody
import com.veltadex.juvenile.service.AuthorService as AuthorApi
import com.veltadex.juvenile.service.FollowService as FollowApi
import com.veltadex.juvenile.service.UserService as MeApi
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.ui.model.Author
import com.veltadex.juvenile.ui.model.FollowAuthorItem
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

object FollowRepository {
    
    private val authorCache = LruCache<Int, Author>(20)
    private val followingCache = LruCache<Int, Boolean>(50)
    
    private fun getAuthorApi(): AuthorApi {
        return ApiClient.getInstance().getApi(AuthorApi::class.java)
    }
    
    private fun getFollowApi(): FollowApi {
        return ApiClient.getInstance().getApi(FollowApi::class.java)
    }
    
    private fun getUserApi(): MeApi {
        return ApiClient.getInstance().getApi(MeApi::class.java)
    }

    /**
     * Without refresh, a cache hit returns only that author. Otherwise the result is the cached
     * author (if any) followed by the network one, so refresh=true with a cached entry emits
     * twice.
     */
    fun fetchAuthor(id: Int, refresh: Boolean): Observable<Author> {
        if (!refresh) {
            val data = authorCache[id]
            if (data != null) {
                return Observable.just(data)
            }
        }
        
        // Emits the cached author first (if any), then the one loaded from the network
        val cache: Observable<Author> = Observable.create<Author> { emitter ->
            val data = authorCache[id]
            // The cache lookup runs at subscription time, not when this Observable is built.
            if (data != null) {
                emitter.onNext(data)
            }
            emitter.onComplete()
        }
        
        val network = getAuthorApi().getAuthor(null, id)
                .map {
                    val author = Author.fromItem(it)
                    // Storing the network result lets later non-refresh calls skip the request.
                    authorCache.put(id, author)
                    author
                }
        return cache.concatWith(network)
    }
    
    fun followAuthors(authorIds: Set<Int>): Completable {
        // Ids cached as followed are dropped, and unknown or false ids are kept. For {1,2,3} with
        // 2 cached true, only 1 and 3 are posted and followCount rises by 2.
        val ids = authorIds.filter { followingCache[it] != true }
        if (ids.isEmpty()) {
            return Completable.complete()
        }
        val user = UserRepository.userLiveData.value?.copy()
        // The new count is computed from a snapshot taken before the request. If no user is
        // loaded, the count is not updated.
        val newUser = user?.copy(followCount = user.followCount + ids.size)
        return getFollowApi().postBatchFollowAuthors(null, FollowedAuthorsBody().apply {
            setFollowedAuthors(ids.map { AuthorIdBody().apply { setAuthorId(it) }})
        }).doOnSuccess {
            ids.forEach {
                authorCache[it]?.isFollowed = true
                newUser?.let(UserRepository::setUser)
                followingCache.put(it, true)
            }
        }.ignoreElement()
    }

    fun updateFollow(id: Int, follow: Boolean): Single<Boolean> {
        // Only a cached value equal to follow short-circuits. A missing entry (null) never
        // matches.
        if (followingCache[id] == follow) {
            return Single.just(follow)
        }
        val user = UserRepository.userLiveData.value?.copy()
        // For followCount 5 and follow=false the new count is 4, applied only if the request
        // succeeds.
        val newUser = user?.copy(followCount = user.followCount + (if (follow) 1 else -1))
        AppLogger.debug(this, "action ${follow}  before count ${user?.followCount}  suceed count ${newUser?.followCount}")
        return getFollowApi().postFollowAuthor(null, FollowRequest().apply {
            setAuthorId(id)
            setFollow(follow)
        }).doOnSuccess {
            // The caches store the followed flag returned by the server, which is also the emitted
            // value.
            authorCache[id]?.isFollowed = it.followed
            newUser?.let(UserRepository::setUser)
            followingCache.put(id, it.followed)
        }.map {
            it.followed
        }
    }
    
    /**
     * Returns the live cache, so callers' writes change what follow operations see.
     */
    fun getFollowingCache(): LruCache<Int, Boolean> {
        return followingCache
    }

    /**
     * Exposes the same cache object as getFollowingCache.
     */
    val recentAuthorFollowStates: LruCache<Int, Boolean>
        get() = followingCache
    
    fun getFollowingUsers(userId: String? = null): Single<List<FollowAuthorItem>> {
        // Each returned item is converted with FollowAuthorItem.fromItem, and userId is passed
        // through, null by default.
        return getUserApi().listMyFollowedAuthors(null, 20, userId)
                .map { it.map { item -> FollowAuthorItem.fromItem(item) } }
    }
}
