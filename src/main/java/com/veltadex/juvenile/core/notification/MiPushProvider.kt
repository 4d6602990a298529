/*
 * Maps the PushProvider calls onto MiPushClient: init registers with the app id and key, alias
 * calls set or remove aliases, and tag calls manage topics. Unlike the HMS provider, it asks
 * MiPushClient for the current aliases and topics each time instead of keeping its own set.
 */
package com.veltadex.juvenile.core.notification

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushClient

/**
 * Xiaomi MiPush: the alias binds the account, and tags are MiPush topics.
 */
class MiPushProvider : PushProvider {

    companion object {
        private const val APP_ID = "YOUR_MIPUSH_APP_ID"
        private const val APP_KEY = "YOUR_MIPUSH_APP_KEY"
    }

    override fun init(context: Context) {
        MiPushClient.registerPush(context, APP_ID, APP_KEY)
    }

    override fun bindAlias(context: Context, alias: String) {
        MiPushClient.setAlias(context, alias, null)
    }

    override fun unbindAlias(context: Context) {
        // Every alias that MiPushClient reports is removed, not only the one last bound.
        for (alias in MiPushClient.getAllAlias(context)) {
            MiPushClient.unsetAlias(context, alias, null)
        }
    }

    override fun bindTags(context: Context, tags: Set<String>) {
        // Topics not in the new set are dropped, so the subscriptions equal the tags.
        for (topic in MiPushClient.getAllTopic(context)) {
            if (topic !in tags) {
                MiPushClient.unsubscribe(context, topic, null)
            }
        }
        // Tags that are already subscribed are subscribed again. E.g. topics {a, b} with tags {b,
        // c} gives unsubscribe a, then subscribe b and c.
        for (tag in tags) {
            MiPushClient.subscribe(context, tag, null)
        }
    }

    override fun clearTags(context: Context) {
        for (topic in MiPushClient.getAllTopic(context)) {
            MiPushClient.unsubscribe(context, topic, null)
        }
    }

    override fun <T> sendPassThrough(context: Context, payload: T) {
        PushPayloads.open(context, payload)
    }

    override fun <T> buildNotification(context: Context, payload: T): PushMessage {
        return PushPayloads.buildMessage(context, payload)
    }
}
