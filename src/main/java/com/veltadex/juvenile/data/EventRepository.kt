/*
 * Caches the activity list fetched from the server, answers queries against that cache, and checks
 * the clipboard for a share message. findActiveEvent and filterEvents find nothing until
 * fetchEvents has succeeded once. setToken records a clipboard text, and hasClipboardEvent then
 * stops reporting that same text.
 */
package com.veltadex.juvenile.data

import android.content.ClipboardManager
import android.content.Context
import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.service.ActivityService as ActivityApi
import com.veltadex.juvenile.ui.model.DiscoveryEvent
import io.reactivex.Single

object EventRepository {

    private val events: MutableList<DiscoveryEvent> = mutableListOf()

    /**
     * Regex.matches needs the whole text to match; the outer .* allow extra text around the fixed
     * phrases, but . does not cross line breaks, so a match must sit on one line.
     */
    private val shareCodePattern = ".*下载.*吱扭App：[^，]*，长按复制本消息，打开登录App.*".toRegex()

    private fun eventApi(): ActivityApi {
        return ApiClient.getInstance().getService(ActivityApi::class.java)
    }

    fun fetchEvents(): Single<List<DiscoveryEvent>> {
        return eventApi().listActivityInfos(null, null)
                .map {
                    it.map { item ->
                        DiscoveryEvent.fromInfo(item)
                    }
                }
                .doOnSuccess {
                    // The cache is replaced only on success, so a failed fetch keeps the previous
                    // events.
                    events.clear()
                    events.addAll(it)
                }
    }

    fun findActiveEvent(): DiscoveryEvent? {
        return events.firstOrNull { it.isActive }
    }

    // 用于去重。
    private var lastToken: String? = null

    fun setToken(token: String) {
        lastToken = token
    }

    fun hasClipboardEvent(context: Context): Boolean {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE)
                as? ClipboardManager ?: return false
        if (!clipboardManager.hasPrimaryClip()) {
            return false
        }
        // A primary clip without text gives false; a matching text counts only if it differs from
        // the token last passed to setToken.
        val text = clipboardManager.text ?: return false
        return shareCodePattern.matches(text) && text.toString() != lastToken
    }

    fun filterEvents(filter: (DiscoveryEvent) -> Boolean): List<DiscoveryEvent> {
        return events.filter(filter).toList()
    }
}
