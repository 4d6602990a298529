/*
 * Buffers a fixed set of analytics events in memory and uploads them as one batch to the
 * statistics service. onEvent appends a record and calls flush once the batch limit is reached.
 * flush sends a copy of the buffer and clears it. If the upload succeeds, the disk cache is
 * deleted; if it fails, the batch is put back and the cache is rewritten. Cached events are
 * reloaded on construction.
 */
package com.veltadex.juvenile.core.analytics

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.model.KeyValue
import com.veltadex.juvenile.model.SyncAction
import com.veltadex.juvenile.model.SyncResponse
import com.veltadex.juvenile.service.StatisticsService
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.device.AppLogger
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.UUID

class InnerAnalyticsProvider(
    context: Context,
    private val maxBatchSize: Int = 20
) : AnalyticsProvider {

    override val eventNames by lazy {
        setOf(
            "close_app",
            "play",
            "exit_play",
            "video_from",
            "ssl_compat",
            "ready_to_play",
            "start_play",
            "notification_status",
            "exit_option_play"
        )
    }

    private lateinit var deviceId: String
    private val pendingEvents = mutableListOf<SyncAction>()
    private val cacheFile = File(context.filesDir, "inner-analytics-cache")

    override fun onEvent(deviceId: String, action: String, data: List<Pair<String, String>>) {
        AppLogger.instance.debug(this, "onEvent $action with data $data")
        // Kept for flush, which stamps the batch with the id from the latest event.
        this.deviceId = deviceId
        val record = SyncAction().apply {
            setTimestamp(System.currentTimeMillis().toString())
            setAction(action)
            setValues(data.map { pair ->
                KeyValue().apply {
                    setKey(pair.first)
                    setValue(pair.second)
                }
            })
        }
        pendingEvents.add(record)
        if (pendingEvents.size >= maxBatchSize) {
            flush()
        }
    }

    override fun flush() {
        if (pendingEvents.isNotEmpty()) {
            val body = SyncResponse().apply {
                setRequestId(UUID.randomUUID().toString())
                setUuid(deviceId)
                // The fixed string contains neither dev nor beta, so the stage resolves to
                // release.
                setBuildStage("1.4.4".let {
                    when {
                        it.contains("dev") -> "develop"
                        it.contains("beta") -> "beta"
                        else -> "release"
                    }
                })
                data = pendingEvents.toList()
            }
            // Copied before clearing so the failure handler restores exactly this batch while new
            // events keep collecting.
            val oldEventQueue = body.data.toList()
            pendingEvents.clear()
            val api = ApiClient.getInstance().getService(StatisticsService::class.java)
            val request = api.postStatistics(null, body)
                .observeOn(AndroidSchedulers.mainThread())
            // On failure the batch is appended after any events added since the send, and the
            // whole buffer is saved.
            subscribeSingle(request, { deleteCacheFile() }) { pendingEvents.addAll(oldEventQueue); saveCache() }
        }
    }

    private fun saveCache() {
        // Overwrites the cache with the entire current buffer as a JSON array on an IO thread;
        // write errors are only logged.
        val completable = Completable.create {
            cacheFile.bufferedWriter().use {
                it.write(Gson().toJson(pendingEvents))
            }
        }.subscribeOn(Schedulers.io())
        subscribeCompletable(completable, {}) {
            AppLogger.instance.error("InnerAnalyticsProvider", it.message)
        }
    }

    private fun deleteCacheFile() {
        val deleted = cacheFile.delete()
        AppLogger.instance.debug("Analytics", "delete local cache $deleted. states: ${cacheFile.isFile} ${cacheFile.exists()}")
    }

    /**
     * Placed after cacheFile and pendingEvents so both are initialised when it runs. A file that
     * isn't a JSON array, or an entry that doesn't parse as SyncAction, is skipped without error.
     */
    init {
        // restore events cached after a failed upload
        if (cacheFile.exists() && cacheFile.isFile) {
            val line = cacheFile.readText()
            try {
                val json = JsonParser().parse(line)
                if (json.isJsonArray) {
                    val valueGson = Gson()
                    for (value in json.asJsonArray) {
                        try {
                            val action: SyncAction = valueGson.fromJson(value, SyncAction::class.java)
                            pendingEvents.add(action)
                        } catch (e: Exception) {

                        }
                    }
                }
            } catch (e: Exception) {

            }
        }
    }
}
