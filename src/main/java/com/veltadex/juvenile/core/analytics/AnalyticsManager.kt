/*
 * Routes named analytics events to a list of providers and forwards page and lifecycle calls to
 * MobclickAgent. The companion creates one instance, which registers the inner provider and then
 * the Umeng provider. dispatchEvent tags each event with a device id kept in a file and passes it
 * to each provider whose eventNames contains the action. flush asks every provider to send what it
 * holds.
 */
package com.veltadex.juvenile.core.analytics

import android.content.Context
import com.veltadex.juvenile.device.AppLogger
import com.umeng.analytics.MobclickAgent
import java.io.File
import java.util.UUID

class AnalyticsManager private constructor(private val context: Context) {

    private val providers = mutableListOf<AnalyticsProvider>()

    /**
     * Computed on first access, so the file is read at most once per instance.
     */
    val deviceId by lazy { readOrCreateUuid(context) }

    /**
     * Reuses the id stored in filesDir/UUID; if the file is missing or blank, a new random UUID is
     * generated and written back so it persists across launches.
     */
    private fun readOrCreateUuid(context: Context): String {
        val cacheFile = File(context.applicationContext.filesDir, "UUID")
        var uuid = ""
        if (cacheFile.exists() && cacheFile.isFile) {
            uuid = cacheFile.readText()
        }
        if (uuid.isBlank()) {
            uuid = UUID.randomUUID().toString()
            cacheFile.writeText(uuid)
        }
        return uuid
    }

    init {
        addProvider(InnerAnalyticsProvider(context))
        addProvider(UmengAnalyticsProvider(context))
    }

    fun addProvider(provider: AnalyticsProvider) {
        providers.add(provider)
    }

    /**
     * An action listed by no provider is dropped silently; the two built-in sets don't overlap, so
     * an event reaches at most one of them.
     */
    fun dispatchEvent(action: String, data: List<Pair<String, String>>) {
        for (provider in providers) {
            if (provider.eventNames.contains(action)) {
                provider.onEvent(deviceId, action, data)
            }
        }
    }

    fun track(action: String, data: Map<String, String>) = dispatchEvent(action, data.toList())

    fun trackEvent(eventName: String, parameters: Map<String, String>) = dispatchEvent(eventName, parameters.toList())

    fun dispatchEvent(action: String, data: Map<String, String>) = dispatchEvent(action, data.toList())

    fun onResume(context: Context) {
        MobclickAgent.onResume(context)
    }

    fun onPause(context: Context) {
        MobclickAgent.onPause(context)
    }

    /**
     * A null page name is ignored.
     */
    fun onPageStart(pageName: String?) {
        pageName?.let {
            MobclickAgent.onPageStart(it)
            AppLogger.instance.debug("Analytics", "on resume $pageName")
        }
    }

    fun onPageEnd(pageName: String?) {
        pageName?.let {
            MobclickAgent.onPageEnd(it)
        }
    }

    fun flush() {
        for (provider in providers) {
            provider.flush()
        }
    }

    companion object {
        @Volatile
        private var instance: AnalyticsManager? = null

        fun getOrCreate(context: Context) =
            getInstance() ?: synchronized(this) {
                getInstance() ?: AnalyticsManager(context).also { setInstance(it) }
            }

        private fun setInstance(manager: AnalyticsManager) {
            instance = manager
        }

        fun getInstance(): AnalyticsManager? {
            return instance
        }

        fun getInstance(context: Context): AnalyticsManager = getOrCreate(context)
    }


}
