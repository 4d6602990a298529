/*
 * Wraps another Player so that playback calls are passed straight through to it, and adds a
 * listener that turns the player's first-frame info callback into a "ready_to_play" analytics
 * event. The caller sets context and the article and media fields, then calls register() to attach
 * the listener to the wrapped player. When info 108 arrives, the listener reads timing, rate and
 * source from the SpeedMeter and passes them to reportReadyToPlay. unregister() and reset() clear
 * the fields and detach the listener.
 */
package com.veltadex.juvenile.ui.player

import android.content.Context
import android.net.Uri
import android.view.Surface
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.device.NetworkTypeHelper
import com.veltadex.player.api.Player
import com.veltadex.player.event.PlayerListenerAdapter
import com.veltadex.player.event.SpeedMeter

class AnalyticsPlayer(private val realPlayer: Player) : Player {

    /**
     * Needed for the analytics and network-type lookups; while it is null, reportReadyToPlay sends
     * nothing.
     */
    var context: Context? = null
    var articleId: Long? = null
    var mediaId: Int? = null
    var mediaWeight: Int? = null

    private var firstFrameListener: PlayerListenerAdapter? = null

    /**
     * The listener object is built only on the first call, while firstFrameListener is null; every
     * call still passes it to addListener on the wrapped player.
     */
    fun register() {
        if (firstFrameListener == null) {
            firstFrameListener = object : PlayerListenerAdapter() {
                override fun onInfo(player: Player?, what: Int, extra: Any?): Boolean {
                    when (what) {
                        106 -> {
                        }
                        // first frame rendered
                        108 -> {
                            val info = extra as SpeedMeter
                            val duration = info.elapsed
                            val speed = info.rate
                            val isNetwork = info.enabled
                            reportReadyToPlay(duration, speed, isNetwork)
                        }
                        else -> {
                        }
                    }
                    return false
                }
            }
        }
        realPlayer.addListener(firstFrameListener)
    }

    fun unregister() {
        articleId = null
        mediaId = null
        mediaWeight = null
        // Detaches the same instance that register() added, then drops it so that the next
        // register() builds a fresh one.
        realPlayer.removeListener(firstFrameListener)
        firstFrameListener = null
    }

    override fun reset() {
        // Clearing the tags before resetting means a later first-frame report carries no article
        // id unless the fields are set again.
        unregister()
        realPlayer.reset()
    }

    private fun reportReadyToPlay(duration: Long, speed: Float, isNetwork: Boolean) {
        // Without an article id no event is sent. A null mediaId or mediaWeight is still sent, as
        // the text "null".
        articleId ?: return
        context?.let {
            val data = mutableListOf<Pair<String, String>>()
            data.add("article_id" to articleId.toString())
            data.add("media_id" to mediaId.toString())
            data.add("media_weight" to mediaWeight.toString())
            // Divides elapsed by 1000 as a float, so an elapsed of 1500 becomes 1.5.
            val durationSecond = duration * 1.0F / 1000
            data.add("duration" to durationSecond.toString())
            data.add("speed" to speed.toString())
            data.add("source" to if (isNetwork) "network" else "cache")
            data.add("network_type" to NetworkTypeHelper.getNetworkType(it))
            AnalyticsManager.getOrCreate(it).dispatchEvent("ready_to_play", data)
            AppLogger.debug("VideoAnalytics", "readyToPlay data=$data")
        }
    }

    /**
     * Returns the wrapped Player itself rather than calling its getInternalPlayer().
     */
    override fun getInternalPlayer(): Any? = realPlayer

    override fun prepare() = realPlayer.prepare()

    override fun seekTo(position: Long) = realPlayer.seekTo(position)

    override fun setSurface(surface: Surface?) = realPlayer.setSurface(surface)

    override fun addListener(listener: PlayerListenerAdapter) = realPlayer.addListener(listener)

    override fun setDataSource(uri: Uri) = realPlayer.setDataSource(uri)

    override fun pause() = realPlayer.pause()

    override fun removeListener(listener: PlayerListenerAdapter) = realPlayer.removeListener(listener)

    override fun play() = realPlayer.play()

    override fun getCurrentPosition(): Long = realPlayer.currentPosition

    override fun getDuration(): Long = realPlayer.duration

    override fun getBufferedPosition(): Long = realPlayer.bufferedPosition

    override fun getPlaybackSpeed(): Float = realPlayer.playbackSpeed

    override fun getPlaybackState(): Int = realPlayer.playbackState

    override fun isPlaying(): Boolean = realPlayer.isPlaying

    override fun stop() = realPlayer.stop()

    override fun release() = realPlayer.release()
}
