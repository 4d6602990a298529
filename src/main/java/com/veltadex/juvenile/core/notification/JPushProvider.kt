/*
 * Forwards alias and tag calls to JPush, each stamped with the next number from one counter. The
 * counter starts at 0 and increments before use, so after resetRequestCode the first call gets 1,
 * the next gets 2, and so on. Payloads are handled by PushPayloads.
 */
package com.veltadex.juvenile.core.notification

import android.content.Context
import cn.jpush.android.api.JPushInterface

/**
 * JPush: alias and tags are set with a sequence number that JPush returns with each result.
 */
class JPushProvider : PushProvider {

    private var requestCode = 0

    /**
     * PushManager restarts the sequence before each round of alias and tag calls.
     */
    fun resetRequestCode() {
        requestCode = 0
    }

    private fun nextRequestCode(): Int = ++requestCode

    override fun init(context: Context) {
        JPushInterface.init(context)
    }

    override fun bindAlias(context: Context, alias: String) {
        JPushInterface.setAlias(context, nextRequestCode(), alias)
    }

    override fun unbindAlias(context: Context) {
        JPushInterface.deleteAlias(context, nextRequestCode())
    }

    override fun bindTags(context: Context, tags: Set<String>) {
        // The whole tag set goes in one call under a single sequence number.
        JPushInterface.setTags(context, nextRequestCode(), tags)
    }

    override fun clearTags(context: Context) {
        JPushInterface.cleanTags(context, nextRequestCode())
    }

    override fun <T> sendPassThrough(context: Context, payload: T) {
        PushPayloads.open(context, payload)
    }

    override fun <T> buildNotification(context: Context, payload: T): PushMessage {
        return PushPayloads.buildMessage(context, payload)
    }
}
