/*
 * Contract for a sink that receives events and sends buffered ones.
 */
package com.veltadex.juvenile.core.analytics

interface AnalyticsProvider {
    val eventNames: Set<String>
    fun onEvent(deviceId: String, action: String, data: List<Pair<String, String>>)
    fun flush()
}
