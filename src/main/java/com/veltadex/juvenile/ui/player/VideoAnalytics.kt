/*
 * Measures how long a story's video takes to start after the story is bound, and reports one
 * start_play analytics event for each binding. bindStory records the start time and the first
 * video URI. onStartPlay records the end time and sends the event once. setArticleId clears the
 * timing whenever the story id changes. The event gives the source as cache when the caller says
 * the video was preloaded or when the cache holds a prefix of the URI.
 */
package com.veltadex.juvenile.ui.player

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.ui.model.Story
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.device.NetworkTypeHelper
import com.veltadex.player.exo.ExoVideoCache
import kotlin.math.max

class VideoAnalytics {
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var articleId: Long? = null
    private var videoUri: Uri? = null
    private var started = false
    private var cache: ExoVideoCache? = null

    fun reset() {
        startTime = 0
        endTime = 0
        started = false
    }

    fun bindStory(context: Context, story: Story) {
        // This must run before startTime is set, because a new id calls reset, which would zero an
        // earlier start time.
        setArticleId(story.storyId)
        startTime = System.currentTimeMillis()
        if (story.videoList.isNotEmpty()) {
            videoUri = Uri.parse(story.videoList.first().url)
        }

    }

    /**
     * 当前播放条目开始播放
     */
    fun onStartPlay(context: Context, isPreloaded: Boolean, key: String) {
        // Later calls do nothing until reset runs. A story bound at 10000 ms that starts at 12500
        // ms sends an elapsed time of 2500, reported as duration 2.5.
        if (!started) {
            started = true
            endTime = System.currentTimeMillis()
            sendStartPlay(context, isPreloaded, getElapsed())
        }
    }

    private fun getElapsed(): Long {
        return max(0L, endTime - startTime)
    }

    private fun sendStartPlay(context: Context, isPreloaded: Boolean, elapsed: Long) {
        // No event is sent for a null or zero article id. The cache object is created on first use
        // and reused after that.
        articleId?.takeIf {
            it != 0L
        }?.let { articleId ->
            if (cache == null) {
                cache = ExoVideoCache(context)
            }
            // A missing URI counts as not cached.
            val isCached = videoUri?.let { uri ->
                cache?.isPrefixCached(uri)
            } ?: false
            val data = with(ArrayList<Pair<String, String>>()) {
                add(Pair("article_id", articleId.toString()))
                add(Pair("duration", (elapsed / 1000f).toString()))
                add(Pair("source", if (isPreloaded || isCached) "cache" else "network"))
                add(Pair("network_type", NetworkTypeHelper.getNetworkType(context)))
                val host = videoUri?.host ?: ""
                add("video_host" to host)
                this
            }
            AnalyticsManager.getInstance(context).dispatchEvent("start_play", data)
            AppLogger.debug(TAG, "startPlay data=$data")
        }
    }

    fun setArticleId(articleId: Long) {
        // Rebinding the same id keeps started set, so no second event is sent, even though
        // bindStory still moves startTime.
        if (this.articleId == null || this.articleId != articleId) {
            this.articleId = articleId
            reset()
        }
    }

    companion object {
        fun getLastPathSegmentOrEmpty(uri: Uri?): String {
            val segment = uri?.lastPathSegment
            // A null URI or an empty last segment gives an empty string.
            return if (TextUtils.isEmpty(segment)) "" else segment!!
        }

        private const val TAG = "VideoAnalytics"
    }
}
